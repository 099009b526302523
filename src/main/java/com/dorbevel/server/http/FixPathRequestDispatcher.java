/*
 * Answers a forward with a 301 redirect to the same URI with a trailing slash added, and passes
 * include straight to the nested dispatcher. The absolute Location is built from the scheme, host,
 * port, the application's context path and requestURI. The constructor stores only the nested
 * dispatcher, so application and requestURI must be set before forward is called.
 */
package com.dorbevel.server.http;

import com.dorbevel.util.ByteString;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class FixPathRequestDispatcher implements RequestDispatcher
{
  /** The URI that is redirected to with a trailing slash added */
  ByteString requestURI;

  /** The application that handles that request */
  HttpApplication application;

  /** Nested dispatcher */
  RequestDispatcher nested;
  
  
  public FixPathRequestDispatcher(RequestDispatcher nested)
  {
    this.nested = nested;
  }
  
  public void forward(ServletRequest genericRequest, ServletResponse genericResponse) throws ServletException, IOException
  {
    // Creates the session if auto-join is enabled.
    ((HttpServletRequest)genericRequest).getSession(application.autoJoinSession);
    
    HttpServletRequest request = (HttpServletRequest)genericRequest;
    StringBuffer location = new StringBuffer();
    
    // AJP requests report the scheme of the front-end connection; other requests take it from the
    // site's secure flag.
    if (request instanceof AJPHttpServletRequest)
    {
      location.append(((AJPHttpServletRequest)request).isSecure() ? "https://" : "http://");
    }
    else
    {
      location.append(application.site.secure ? "https://" : "http://");
    }
    
    String host = request.getServerName();
    if (host.indexOf(':') >= 0)
    {
      location.append(host);
    }
    else
    {
      location.append(host);
      location.append(':');
      location.append(request.getServerPort());
    }
    if (application.contextPath != null)
    {
      location.append(application.contextPath);
    }
    
    location.append(requestURI);
    location.append('/');

    HttpServletResponse response = (HttpServletResponse)genericResponse;
    response.setStatus(301);
    response.setHeader("Location", location.toString());
  }
  
  
  public void include(ServletRequest request, ServletResponse response) throws ServletException, IOException
  {
    nested.include(request, response);
  }
  
  /**
   * Reads the third-last and last characters as major and minor digits: "HTTP/1.1" gives 1*10+1 =
   * 11 and returns true, and "HTTP/1.0" gives 10 and returns false. A non-digit in either
   * position, or a string shorter than three characters, returns false.
   */
  public static boolean is1_1OrAbove(String protocol)
  {
    if (protocol.length()<3)
      return false;

    char c1 = protocol.charAt(protocol.length()-3);
    char c2 = protocol.charAt(protocol.length()-1);
    
    if (c1>='0' && c1<='9' && c2>='0' && c2<='9')
      return (((c1-'0')*10) + (c2-'0')) >= 11;
      
    return false;
  }
  

}
