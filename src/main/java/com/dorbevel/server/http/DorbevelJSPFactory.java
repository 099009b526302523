package com.dorbevel.server.http;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.Servlet;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.jsp.JspEngineInfo;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.PageContext;

/**
 * The JspFactory of the server (installed as the default one when the web server starts): a
 * compiled page takes its PageContext here at the start of each request and gives it back at the
 * end. Released page contexts, with their writers and body buffers, serve the next pages.
 */
public class DorbevelJSPFactory
  extends JspFactory
{
  private static final JspEngineInfo ENGINE_INFO = new JspEngineInfo()
  {
    public String getSpecificationVersion()
    {
      return "1.2";
    }
  };

  private final List free = new ArrayList();

  public PageContext getPageContext( Servlet servlet, ServletRequest request, ServletResponse response, String errorPageURL, boolean needsSession, int bufferSize, boolean autoFlush )
  {
    DorbevelPageContext context;
    synchronized ( free )
    {
      context = free.isEmpty() ? new DorbevelPageContext() : (DorbevelPageContext) free.remove( free.size() - 1 );
    }

    try
    {
      context.initialize( servlet, request, response, errorPageURL, needsSession, bufferSize, autoFlush );
    }
    catch ( IOException e )
    {
      throw new IllegalStateException( "No output stream for the page: " + e.getMessage() );
    }
    return context;
  }

  /**
   * Passes what the page left in its buffer to the response (which sends it when the request
   * ends) and keeps the context for another page.
   */
  public void releasePageContext( PageContext pageContext )
  {
    DorbevelPageContext context = (DorbevelPageContext) pageContext;
    context.release();
    try
    {
      ( (DorbevelJSPWriter) context.getOut() ).flushBuffer();
    }
    catch ( IOException e )
    {
      // the client is gone; the request ends on its own
    }

    synchronized ( free )
    {
      free.add( context );
    }
  }

  public JspEngineInfo getEngineInfo()
  {
    return ENGINE_INFO;
  }
}
