/*
 * Puts the application's filter chain in front of another RequestDispatcher. Include and forward
 * set the request's path fields and application, run the chain, and restore what they changed.
 * While the chain runs, this object is the request's current post-filter servlet, and its service
 * method passes the request to the wrapped dispatcher. Service chooses include or forward by
 * whether includeRequestURI is set. When the given request or response is a wrapper, the one held
 * by the current ApplicationServerThread is changed instead, so these methods must run on such a
 * thread.
 */
package com.dorbevel.server.http;

import com.dorbevel.server.ApplicationServerThread;
import com.dorbevel.server.ContextContainer;
import com.dorbevel.util.ByteString;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/**
 * Runs a filter chain in front of a wrapped request dispatcher; the
 * dispatcher itself acts as the servlet at the end of the chain.
 */

class GenericFilterRequestDispatcher implements RequestDispatcher, Servlet
{
  /**
   * An empty byte string.
   */
  final static ByteString EMPTY_BYTESTRING = new ByteString("");

  /** The URI of the dispatched resource */
  ByteString requestURI;

  /** The servletPath of the dispatched resource */
  ByteString servletPath;

  /** The pathInfo of the dispatched resource */
  ByteString pathInfo;

  /** The application that handles that request */
  private HttpApplication application;

  /** First element of the filter chain */
  private FilterChain firstFilter;

  /** The dispatcher invoked after the filters */
  private RequestDispatcher wrappedDispatcher;

  public GenericFilterRequestDispatcher(HttpApplication application, FilterChain firstFilter, 
                                        RequestDispatcher wrappedDispatcher, ByteString requestURI)
  {
    if (application==null)
      throw new NullPointerException("application was null");

    this.application = application;
    this.firstFilter = firstFilter;
    this.wrappedDispatcher = wrappedDispatcher;
    this.requestURI = requestURI;
  }

  /**
   * Returns the current request.
   */
  public DorbevelHttpServletRequest getThreadRequest()
  {
    return ((ApplicationServerThread)Thread.currentThread()).httpHandler.request;
  }
  
  /**
   * Returns the current response.
   */
  public DorbevelHttpServletResponse getThreadResponse()
  {
    return ((ApplicationServerThread)Thread.currentThread()).httpHandler.response;
  }

  /**
   * Sets the include attributes, runs the filter chain and restores the previous state.
   */
  public void include (ServletRequest request, ServletResponse response)throws ServletException, IOException
  {
    // Every value is saved before the try and restored in the finally block, so a throwing filter
    // or servlet still leaves the previous include paths, fetch statuses and application in place.
    // Nested includes stack because each level keeps its saved values in locals.
    ByteString origURI = EMPTY_BYTESTRING;
    ByteString servletPath = EMPTY_BYTESTRING;
    ByteString pathInfo = EMPTY_BYTESTRING;
    HttpApplication origApp = application;
    byte origInputStatus = 0;
    byte origFetchStatus = 0;
    
    DorbevelHttpServletRequest req = request instanceof DorbevelHttpServletRequest
                                     ? (DorbevelHttpServletRequest)request
                                     : getThreadRequest();
    DorbevelHttpServletResponse res = response instanceof DorbevelHttpServletResponse
                                      ? (DorbevelHttpServletResponse)response
                                      : getThreadResponse();
    
    origURI         = req.includeRequestURI;
    req.includeRequestURI   = this.requestURI;
    
    servletPath     = req.includeServletPath;
    req.includeServletPath  = this.servletPath;
    
    pathInfo        = req.includePathInfo;
    req.includePathInfo     = this.pathInfo;
    
    origApp         = req.originalApplication;
    // The application current at dispatch time becomes originalApplication and this dispatcher's
    // application takes over; the finally block undoes both steps in reverse order.
    req.originalApplication = req.application;
    req.application         = this.application;
    
    origInputStatus = req.inputFetchStatus;
    origFetchStatus = res.outputFetchStatus;
    origFetchStatus = res.outputFetchStatus;
    // The included resource starts with both fetch statuses at 0, and the saved values are put
    // back afterwards.
    res.outputFetchStatus = 0;
    req.inputFetchStatus = 0;

    
    
    try {
      invoke(request,response);
    }
    finally  {
      // Buffered writer output is flushed both before and after the request state is restored.
      if (res.writer!=null)
        res.writer.flush();

      res.outputFetchStatus = origFetchStatus;

      req.includeRequestURI   = origURI;
      req.includeServletPath  = servletPath;
      req.includePathInfo     = pathInfo;
      req.inputFetchStatus = origInputStatus;
      
      res.outputFetchStatus  = origFetchStatus;

      req.application         = req.originalApplication;
      req.originalApplication = origApp;

      if (res.writer!=null)
        res.writer.flush();
    }
  }

  /**
   * Checks that the response is an HttpServletResponse and forwards the request.
   */
  public void forward (ServletRequest request, ServletResponse genericResponse)
  throws ServletException, IOException
  {
    HttpServletResponse response;
    
    try
    {
      // The cast is checked up front, so a non-HTTP response fails here with a ServletException
      // instead of deeper in the chain.
      response = (HttpServletResponse)genericResponse;
    }
    catch (ClassCastException ex)
    {
      throw new ServletException("This resource only accepts HttpServletResponse instances");
    }
    
    forwardInternal(request, response);
  }

  public void forwardInternal (ServletRequest request, HttpServletResponse response)
  throws ServletException, IOException
  {
    DorbevelHttpServletRequest req = request instanceof DorbevelHttpServletRequest
                                     ? (DorbevelHttpServletRequest)request
                                     : getThreadRequest();
    DorbevelHttpServletResponse res = response instanceof DorbevelHttpServletResponse
                                      ? (DorbevelHttpServletResponse)response
                                      : getThreadResponse();
    // Unlike include, forward clears the include fields and overwrites requestURI, servletPath,
    // pathInfo and application outright. Only requestURI is put back afterwards, and only when it
    // was non-null before.
    ByteString origURI = req.requestURI;
    
    req.includeServletPath  = null;
    req.includeRequestURI   = null;
    req.includePathInfo     = null;
    
    req.requestURI          = this.requestURI;
    
    res.outputFetchStatus   = 0;
    
    req.servletPath         = this.servletPath;
    
    req.pathInfo            = this.pathInfo;
    
    req.application         = application;

    // Default the content type when none has been set yet.
    if (res.contentTypeHeader==null && res.contentType==null)
      res.setContentType("text/plain");

    try {
      invoke(request,response);
    }
    finally  {
      if (origURI != null)
        req.requestURI = origURI;
    }
  }
  
  private void invoke (ServletRequest request, ServletResponse response)
       throws IOException,ServletException
  {
    // The thread's context container is switched to this application for the whole chain and
    // restored in the outer finally block.
    ApplicationServerThread thread = (ApplicationServerThread)Thread.currentThread();
    ContextContainer origContainer = thread.state.contextContainer;
    thread.state.contextContainer = application;
    DorbevelHttpServletRequest dorbevelRequest = getThreadRequest();
    
    try {
      // The previous post-filter servlet and file are saved and restored, so a dispatch made from
      // inside a filter or servlet hands the request back with the outer dispatcher's values.
      Servlet origServlet = dorbevelRequest.currentPostFilterServlet;
      FileRequestDispatcher origFile = dorbevelRequest.currentPostFilterFile;
      
      try {
        dorbevelRequest.currentPostFilterServlet = this;
        dorbevelRequest.currentPostFilterFile = null;
        this.firstFilter.doFilter(request,response);
      }
      finally  {
        dorbevelRequest.currentPostFilterServlet = origServlet;
        dorbevelRequest.currentPostFilterFile = origFile;
      }
    }
    finally
    {
      thread.state.contextContainer = origContainer;
    }
  }
  
  public String toString()
  {
    return "Filtered " + this.wrappedDispatcher;
  }
  
  public HttpApplication getApplication()
  {
    return application;
  }

  public void setApplication(HttpApplication application)
  {
    if (application==null)
      throw new NullPointerException("application was null");

    this.application = application;
  }
    
  public void init(ServletConfig sc)
  {
  }
  
  public void service(ServletRequest request,ServletResponse response)
    throws ServletException,IOException
  {
    DorbevelHttpServletRequest threadRequest = getThreadRequest();
      
    // include sets includeRequestURI to this dispatcher's requestURI and forwardInternal clears it
    // to null, which is how the end of the chain tells the two paths apart.
    if (threadRequest.includeRequestURI!=null)
    {
      wrappedDispatcher.include(request, response);
    }
    else
    {
      wrappedDispatcher.forward(request, response);
    }
  }
  
  public String getServletInfo()
  {
    return "";
  }
  
  public void destroy()
  {
  }

  public ServletConfig getServletConfig()
  {
    return null;
  }

  /**
   * Asks the request for the filter chain matching requestURI. With no chain the wrapped
   * dispatcher is returned unchanged, so callers get either a filtering wrapper or the original
   * object. A null request throws NullPointerException before the lookup.
   */
  public static RequestDispatcher getRequestDispatcher(HttpApplication application, DorbevelHttpServletRequest request, ByteString requestURI, RequestDispatcher wrapped) throws ServletException
  {
    if (request == null)
        throw new NullPointerException("request was null");
      
    FilterChain first = request.getFilter(requestURI, null);
    
    if (first==null)
      return wrapped;
    
    return new GenericFilterRequestDispatcher(application, first, wrapped, requestURI);
  }
}
