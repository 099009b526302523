/*
 * Implements form login. When a protected request is rejected, the session records the original
 * method, parameters and path. The request is then forwarded to the login page, or, when session
 * status bit 2 is set, to the error page with a 403 and the bit cleared. Credentials come from
 * j_username and j_password and are checked through HttpApplication.getAuthentication. When used
 * as a RequestDispatcher, forward shows the login page if no j_username was sent and the error
 * page otherwise. A page the application cannot find falls back to a filtered dispatcher that
 * answers 404.
 */
package com.dorbevel.server.http;

import com.dorbevel.util.ByteString;

import java.io.IOException;
import java.net.PasswordAuthentication;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class FormHttpAuthenticator
implements HttpAuthenticator, RequestDispatcher
{
  public String getAuthType()
	{
		return "Form";	
	}
		
  /**
   * Paths of the login and error pages, resolved through the application's request dispatcher on
   * each use.
   */
  protected ByteString loginPage;
  protected ByteString errorPage;
  
  public FormHttpAuthenticator(String loginPage, String errorPage)
  {
    this.loginPage = new ByteString(loginPage);
    this.errorPage = new ByteString(errorPage);
  }
  
  /**
   * Reads j_username and j_password. A request that is not an DorbevelHttpServletRequest uses the
   * thread's original request for the status reset and the lookup.
   */
  public static PasswordAuthentication getDefaultAuthentication(HttpServletRequest request)
  {
    DorbevelHttpServletRequest ehttpRequest = request instanceof DorbevelHttpServletRequest
      ? (DorbevelHttpServletRequest)request
      : DorbevelHttpServletRequest.getOriginalRequest();
    String user = request.getParameter("j_username");
    String password = request.getParameter("j_password");

    // Reset the input fetch status after reading the credentials.
    ehttpRequest.inputFetchStatus = 0;

    return HttpApplication.getAuthentication(user, password, ehttpRequest);
  }
  
  public PasswordAuthentication getAuthentication(HttpServletRequest request)
  {
    return getDefaultAuthentication(request);
  }
  
  public void reject(HttpServletRequest request, HttpServletResponse response)
  throws IOException, ServletException
  {
    DorbevelHttpServletRequest ehttpRequest = request instanceof DorbevelHttpServletRequest
      ? (DorbevelHttpServletRequest)request
      : DorbevelHttpServletRequest.getOriginalRequest();
    
    response.setHeader( "Cache-Control", "no-cache" );

    // Touch the input stream; any failure is ignored.
    try {
      request.getInputStream();
    }
    catch ( Throwable t ) {
      
      //ignore get input stream exception from any redirect
      
    }
    
    // getSession() with no argument creates a session when none exists, so the status bits below
    // have a session to live in.
    HttpSession session = request.getSession();
    if (session instanceof DorbevelHttpSession)
    {
      // initSession sets status bit 1 and stores the method, parameters and a copy of the request
      // URI in the session before the forward replaces the request's paths.
      initSession((DorbevelHttpSession)session, ehttpRequest);
    }
    
    // Status bit 2 selects the error page instead of the login page.
    if ((((DorbevelHttpSession)session).status & 2) == 0)
    {
      RequestDispatcher dispatcher = ehttpRequest.application.getRequestDispatcher(loginPage, null, null);
      if (dispatcher == null)
      {
        // With no dispatcher for loginPage, an ErrorRequestDispatcher sending 404 is used. It is
        // wrapped in the filter chain matching the current URI, or used on its own when no filter
        // matches.
        dispatcher = GenericFilterRequestDispatcher.getRequestDispatcher(ehttpRequest.application, ehttpRequest, ehttpRequest.requestURI, new ErrorRequestDispatcher(HttpServletResponse.SC_NOT_FOUND, "Could not find form-login page: '" + loginPage + "'"));
      }
      if ( ehttpRequest != null ) {
        // The include fields hold the original URI, application, query string and servlet path for
        // the length of the forward. The finally block sets them back to null even when the page
        // throws, so later dispatches on this request see no leftover include state.
        ehttpRequest.includeRequestURI = ehttpRequest.requestURI;
        ehttpRequest.originalApplication = ehttpRequest.application;
        ehttpRequest.includeQueryString = ehttpRequest.queryString;
        ehttpRequest.includeServletPath = ehttpRequest.servletPath;
      }
      try {
        dispatcher.forward(request, response);
      }
      finally {
        if ( ehttpRequest != null ) {
          ehttpRequest.includeRequestURI = null;
          ehttpRequest.originalApplication = null;
          ehttpRequest.includeQueryString = null;
          ehttpRequest.includeServletPath = null;
        }
      }
    }
    else
    {
      // The 403 is set before forwarding, so the error page is served as forbidden. Clearing bit 2
      // means the next rejection shows the login page again.
      response.setStatus(HttpServletResponse.SC_FORBIDDEN);
      ((DorbevelHttpSession)session).status &= ~2;
      RequestDispatcher dispatcher = ehttpRequest.application.getRequestDispatcher(errorPage, null, null);
      if (dispatcher == null)
      {
        dispatcher = GenericFilterRequestDispatcher.getRequestDispatcher(ehttpRequest.application, ehttpRequest, ehttpRequest.requestURI, new ErrorRequestDispatcher(HttpServletResponse.SC_NOT_FOUND, "Could not find form-login-error page: '" + errorPage + "'"));
      }
      if ( ehttpRequest != null ) {
        ehttpRequest.includeRequestURI = ehttpRequest.requestURI;
        ehttpRequest.originalApplication = ehttpRequest.application;
        ehttpRequest.includeQueryString = ehttpRequest.queryString;
        ehttpRequest.includeServletPath = ehttpRequest.servletPath;
      }
      try {
        dispatcher.forward(request, response);
      } 
      finally {
        // clear the include state again
        if ( ehttpRequest != null ) {
          ehttpRequest.includeRequestURI = null;
          ehttpRequest.originalApplication = null;
          ehttpRequest.includeQueryString = null;
          ehttpRequest.includeServletPath = null;
        }  
      }
    }
  }

  /**
   * An include is handled exactly like a forward to the login or error page.
   */
  public void include(ServletRequest genericRequest, ServletResponse genericResponse) throws ServletException, IOException
  {
    forward(genericRequest, genericResponse);
  }

  public void forward(ServletRequest genericRequest, ServletResponse genericResponse) throws ServletException, IOException
  {
    HttpServletRequest request = (HttpServletRequest)genericRequest;
    HttpServletResponse response = (HttpServletResponse)genericResponse;
    DorbevelHttpServletRequest ehttpRequest = request instanceof DorbevelHttpServletRequest
      ? (DorbevelHttpServletRequest)request
      : DorbevelHttpServletRequest.getOriginalRequest();
    
    HttpSession session = request.getSession();
    // Session state is saved only for the server's own request and session types, because
    // initSession casts the request to DorbevelHttpServletRequest.
    if (session instanceof DorbevelHttpSession && request instanceof DorbevelHttpServletRequest)
    {
      // this triggers parsing the parameters from the request
      request.getParameter("");
      initSession((DorbevelHttpSession)session, request);
    }

    // Touch the input stream; any failure is ignored.
    try {
      request.getInputStream();
    }
    catch ( Throwable t ) {
      // ignore get input stream exception from any redirect
    }
    
    
    // A request without j_username has not submitted the form and gets the login page. A request
    // that carries it, such as a failed login post, gets the error page.
    if (request.getParameter("j_username") == null) 
    {
      RequestDispatcher dispatcher = ehttpRequest.application.getRequestDispatcher(loginPage, null, null);
      if (dispatcher == null)
      {
        dispatcher = GenericFilterRequestDispatcher.getRequestDispatcher(ehttpRequest.application, ehttpRequest, new ByteString(request.getRequestURI()), new ErrorRequestDispatcher(HttpServletResponse.SC_NOT_FOUND, "Could not find form-login page: '" + loginPage + "'"));
      }
      dispatcher.forward(request, response);
    }
    else
    {
      RequestDispatcher dispatcher = ehttpRequest.application.getRequestDispatcher(errorPage, null, null);
      if (dispatcher == null)
      {
        dispatcher = GenericFilterRequestDispatcher.getRequestDispatcher(ehttpRequest.application, ehttpRequest, new ByteString(request.getRequestURI()), new ErrorRequestDispatcher(HttpServletResponse.SC_NOT_FOUND, "Could not find form-login-error page: '" + errorPage + "'"));
      }
      dispatcher.forward(request, response);
    }
  }


  /**
   * Bit 1 marks a pending form login; reject tests and clears bit 2. Cloning requestURI keeps
   * loginPath unchanged when a later forward rewrites the request's URI.
   */
  protected static void initSession(DorbevelHttpSession session, HttpServletRequest request)
  {
    session.status |= 1;
    session.loginMethod = request.getMethod();
    session.loginParameters = ((DorbevelHttpServletRequest)request).getMutableParameters();
    session.loginPath = (ByteString)((DorbevelHttpServletRequest)request).requestURI.clone();
  }
}
