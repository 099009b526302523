/*
 * Dispatches to another RequestDispatcher under a different query string. The request's query
 * string and parameter set are swapped in before the call and restored afterwards, whether it
 * returns or throws. Include has two modes, chosen once at class load from the
 * oracle.servlet.include.createQueryString system property. When the property is "true", the
 * request's own queryString is replaced; otherwise the new query goes into includeQueryString.
 * Forward always replaces queryString. For a wrapper request, the fields changed belong to the
 * request held by the current ApplicationServerThread.
 */
package com.dorbevel.server.http;

import com.dorbevel.server.ApplicationServerThread;
import com.dorbevel.util.ByteString;

import java.io.IOException;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * All methods of this request dispatcher are roughly as follows:
 * <ol>
 * <li>ensure that the parameters are parsed WITHOUT reading the request body
 * <li>save current request parameters; put current queryString and parameters into "include..."
 * <li>set the queryString to a new value
 * <li>forward request (with potentially more filters)
 * <li>restore include* parameters and saved queryString
 * </ol>
 */
public class GetParametersRequestDispatcher implements RequestDispatcher
{
  private HttpApplication application;
  private RequestDispatcher dispatcher;
  private ByteString query;
  /**
   * Read once when the class loads, and only the exact value "true" selects oldInclude, so setting
   * the property later has no effect.
   */
  protected static final boolean OLD_INCLUDE_QUERY_STRING = "true".equals(System.getProperty("oracle.servlet.include.createQueryString", "false"));
  
  public GetParametersRequestDispatcher(HttpApplication application, RequestDispatcher dispatcher, ByteString query)
  {
    this.application = application;
    this.dispatcher = dispatcher;
    this.query = query;
  }
  
  public void include(ServletRequest genericRequest, ServletResponse response) throws ServletException, IOException 
  {
    if ( OLD_INCLUDE_QUERY_STRING ) {
      oldInclude(genericRequest, response);
    }
    else {
      newInclude(genericRequest, response);
    }
  }
  
  /*
    Includes with the new query string stored as the include query string;
    the request's own query string stays untouched.
  */
  public void newInclude(ServletRequest genericRequest, ServletResponse response) throws ServletException, IOException 
  {
    // save old request parameters
    ByteString origQuery = null;
    Map origParameters = null;
    
    HttpServletRequest request = null;
    Map paramMap = null;
    DorbevelHttpServletRequest coreRequest = null;
    
    try
    {
      if (genericRequest instanceof DorbevelHttpServletRequest) 
      {
        request = (DorbevelHttpServletRequest)genericRequest;
      }
      else {
        request = ((ApplicationServerThread)Thread.currentThread()).httpHandler.request;
      }
      
      coreRequest = (DorbevelHttpServletRequest)request;
      // The current parameters, taken without posted data, are parked in includeParameters.
      // Resetting with null then leaves the request without its parsed parameters while the query
      // string points at the new value.
      paramMap = coreRequest.getParameterMapWithoutPostedData(coreRequest);
      
      origQuery = coreRequest.includeQueryString;
      coreRequest.includeQueryString = query;
        
      origParameters = coreRequest.includeParameters;
      coreRequest.includeParameters = paramMap;
      
      coreRequest.resetParameters(null);
    }
    catch (ClassCastException e)
    {
      // Any ClassCastException during setup, such as from a current thread that is not an
      // ApplicationServerThread, is rethrown with this message.
      throw new ClassCastException("Not a HttpServletRequest");
    }

    try
    {
      dispatcher.include(genericRequest, response);
    }
    catch (Throwable e) 
    {
      try
      {
        coreRequest = genericRequest instanceof DorbevelHttpServletRequest ? 
          (DorbevelHttpServletRequest)genericRequest :
          ((ApplicationServerThread)Thread.currentThread()).httpHandler.request;

        coreRequest.includeQueryString = origQuery;
        coreRequest.resetParameters(coreRequest.includeParameters);
        coreRequest.includeParameters = origParameters;
      }
      catch (ClassCastException ex)
      {
        throw new ClassCastException("Not a HttpServletRequest");
      }
      
      throw e;
    }

    try
    {
      coreRequest = genericRequest instanceof DorbevelHttpServletRequest ? 
        (DorbevelHttpServletRequest)genericRequest :
        ((ApplicationServerThread)Thread.currentThread()).httpHandler.request;
        
      coreRequest.includeQueryString = origQuery;
      // resetParameters receives includeParameters while it still holds the map parked before the
      // include, and only then is includeParameters set back to the outer value. Swapping these
      // two lines would reset the parameters to the outer include map.
      coreRequest.resetParameters(coreRequest.includeParameters);
      coreRequest.includeParameters = origParameters;
    }
    catch (ClassCastException e)
    {
      throw new ClassCastException("Not a HttpServletRequest");
    }
  }

  // Includes with the request's query string replaced by the new one.
  public void oldInclude(ServletRequest genericRequest, ServletResponse response) throws ServletException, IOException 
  {
    ByteString origQuery = null;
    Map origParameters = null;
    
    try
    {
      if (genericRequest instanceof DorbevelHttpServletRequest) 
      {
        DorbevelHttpServletRequest request = (DorbevelHttpServletRequest)genericRequest;

        // This parse fills request.parameters, and that map is then parked in includeParameters as
        // the value to restore.
        request.parseParametersWithoutPostedData();
        origQuery = request.queryString;
        request.queryString = query;
        
        origParameters = request.includeParameters;
        request.includeParameters = request.parameters;
        
        request.resetParameters(null);
      } 
      else {
        // For a wrapper, the parameters are read through the wrapper itself, but the thread's
        // request is the one whose query string and parameters are replaced.
        HttpServletRequest request = (HttpServletRequest)genericRequest;
        DorbevelHttpServletRequest coreRequest = ((ApplicationServerThread)Thread.currentThread()).httpHandler.request;
        
        Map paramMap = coreRequest.getParameterMapWithoutPostedData(request);
        
        origQuery = coreRequest.queryString;
        coreRequest.queryString = query;
        
        origParameters = coreRequest.includeParameters;
        coreRequest.includeParameters = paramMap;
        
        coreRequest.resetParameters(null);
      }
    }
    catch (ClassCastException e)
    {
      throw new ClassCastException("Not a HttpServletRequest");
    }

    try
    {
      dispatcher.include(genericRequest, response);
    }
    catch (Throwable e) 
    {
      try
      {
        DorbevelHttpServletRequest coreRequest = genericRequest instanceof DorbevelHttpServletRequest ? 
          (DorbevelHttpServletRequest)genericRequest :
          ((ApplicationServerThread)Thread.currentThread()).httpHandler.request;
        
        // Example: with query "a=1" over an original "b=2", the included resource sees queryString
        // "a=1". On return queryString is "b=2" again, and the parked map goes back through
        // resetParameters.
        coreRequest.queryString = origQuery;
        coreRequest.resetParameters(coreRequest.includeParameters);
        coreRequest.includeParameters = origParameters;
      }
      catch (ClassCastException ex)
      {
        throw new ClassCastException("Not a HttpServletRequest");
      }
      
      throw e;
    }
    try
    {
      DorbevelHttpServletRequest coreRequest = genericRequest instanceof DorbevelHttpServletRequest ? 
        (DorbevelHttpServletRequest)genericRequest :
        ((ApplicationServerThread)Thread.currentThread()).httpHandler.request;
      
      coreRequest.queryString = origQuery;
      coreRequest.resetParameters(coreRequest.includeParameters);
      coreRequest.includeParameters = origParameters;
    }
    catch (ClassCastException e)
    {
      throw new ClassCastException("Not a HttpServletRequest");
    }
  }
  
  /**
   * Follows the oldInclude pattern, except that for a wrapper the parse runs on the thread's
   * request and that request's own parameters are parked, instead of a map read through the
   * wrapper.
   */
  public void forward(ServletRequest genericRequest, ServletResponse response) throws ServletException, IOException {
    ByteString origQuery = null;
    Map origParameters = null;

    try
    {
      if (genericRequest instanceof DorbevelHttpServletRequest) 
      {
        DorbevelHttpServletRequest request = (DorbevelHttpServletRequest)genericRequest;

        request.parseParametersWithoutPostedData();
        origQuery = request.queryString;
        request.queryString = query;
        
        origParameters = request.includeParameters;
        request.includeParameters = request.parameters;
        
        request.resetParameters(null);
      } 
      else {
        HttpServletRequest request = (HttpServletRequest)genericRequest;
        DorbevelHttpServletRequest coreRequest = ((ApplicationServerThread)Thread.currentThread()).httpHandler.request;
        
        coreRequest.parseParametersWithoutPostedData();
        
        origQuery = coreRequest.queryString;
        coreRequest.queryString = query;
        
        origParameters = coreRequest.includeParameters;
        coreRequest.includeParameters = coreRequest.parameters;
        
        coreRequest.resetParameters(null);
      }
    }
    catch (ClassCastException e)
    {
      throw new ClassCastException("Not a HttpServletRequest");
    }

    try
    {
      dispatcher.forward(genericRequest, response);
    }
    catch (Throwable e) 
    {
      try
      {
        DorbevelHttpServletRequest coreRequest = genericRequest instanceof DorbevelHttpServletRequest ? 
          (DorbevelHttpServletRequest)genericRequest :
          ((ApplicationServerThread)Thread.currentThread()).httpHandler.request;
        
        coreRequest.queryString = origQuery;
        coreRequest.resetParameters(coreRequest.includeParameters);
        coreRequest.includeParameters = origParameters;
      }
      catch (ClassCastException ex)
      {
        throw new ClassCastException("Not a HttpServletRequest");
      }
      
      throw e;
    }
    // The restore also runs after a normal return, so code after the forward sees the outer query
    // string and parameters again.
    try
    {
      DorbevelHttpServletRequest coreRequest = genericRequest instanceof DorbevelHttpServletRequest ? 
        (DorbevelHttpServletRequest)genericRequest :
        ((ApplicationServerThread)Thread.currentThread()).httpHandler.request;
      
      coreRequest.queryString = origQuery;
      coreRequest.resetParameters(coreRequest.includeParameters);
      coreRequest.includeParameters = origParameters;
    }
    catch (ClassCastException e)
    {
      throw new ClassCastException("Not a HttpServletRequest");
    }
  }
}
