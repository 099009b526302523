/*
 * Ends every filter chain by reading its target from the current thread's request instead of from
 * the chain's arguments, so one shared instance serves all chains. A file target is run through
 * the application's include, after setting the response content type when the file is served
 * rather than included. Otherwise the servlet target gets service, and with neither set nothing
 * runs.
 */
package com.dorbevel.server.http;

import com.dorbevel.server.ApplicationServerThread;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/**
 * The end of every filter chain: runs what the dispatcher set as the post-filter target on the
 * thread's request, the file (served or included) or else the servlet.
 */
class ResourceFilterChain
  implements FilterChain
{
  /**
   * Holds no state of its own, so it can be shared by every chain and thread.
   */
  static final ResourceFilterChain INSTANCE = new ResourceFilterChain();

  private ResourceFilterChain()
  {
  }

  public void doFilter( ServletRequest request, ServletResponse response )
    throws IOException, ServletException
  {
    // The cast throws a ClassCastException on any thread that is not an ApplicationServerThread.
    DorbevelHttpServletRequest threadRequest = ( (ApplicationServerThread) Thread.currentThread() ).httpHandler.request;
    FileRequestDispatcher file = threadRequest.currentPostFilterFile;

    if ( file != null )
    {
      boolean include = threadRequest.currentFilePostFilterInclude;
      // An included file must not change the content type of the response that includes it. On the
      // server's own response both header forms are set directly; on a wrapper, setContentType
      // runs only when the file has a type.
      if ( !include && response instanceof DorbevelHttpServletResponse )
      {
        ( (DorbevelHttpServletResponse) response ).contentTypeHeader = file.contentType;
        ( (DorbevelHttpServletResponse) response ).contentType = file.contentTypeString;
      }
      else if ( !include && file.contentType != null )
        ( (HttpServletResponse) response ).setContentType( file.contentTypeString );

      // The direct include needs both the server's own request and response; once a filter has
      // wrapped either one, includeGeneric is used.
      if ( request instanceof DorbevelHttpServletRequest && response instanceof DorbevelHttpServletResponse )
        file.application.include( request, response, file.file, file.requestURI, include, file.fileInformation );
      else
        file.application.includeGeneric( request, response, file.file, file.requestURI, include, file.fileInformation );
    }
    else if ( threadRequest.currentPostFilterServlet != null )
      threadRequest.currentPostFilterServlet.service( request, response );
  }
}
