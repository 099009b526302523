package com.dorbevel.server.http;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.servlet.jsp.JspWriter;

/**
 * The response a page's include (PageContext.include) gives the included resource: what that
 * writes, through its writer or its output stream, goes into the page's current JspWriter (out,
 * or the body of the tag the include stands in), so it lands where the include stands and stays
 * in the page's buffers. The rest is the page's response. The page flushes writer when the
 * include returns.
 */
public class JSPTagHttpServletResponse
  extends HttpServletResponseWrapper
{
  private JspCommonExtraWriter target;
  private ServletOutputStream stream;
  PrintWriter writer;

  public JSPTagHttpServletResponse( HttpServletResponse response, JspWriter target )
  {
    super( response );
    this.target = (JspCommonExtraWriter) target;
  }

  public ServletOutputStream getOutputStream()
  {
    if ( stream == null )
    {
      stream = new ServletOutputStream()
      {
        public void write( int b )
          throws IOException
        {
          write( new byte[] { (byte) b }, 0, 1 );
        }

        public void write( byte[] bytes, int offset, int length )
          throws IOException
        {
          target.write( bytes, offset, length );
        }
      };
    }
    return stream;
  }

  /**
   * Encodes in the encoding of the page's writer.
   */
  public PrintWriter getWriter()
    throws IOException
  {
    if ( writer == null )
    {
      String encoding = target.getCharacterEncoding();
      writer = new ServletWriter( getOutputStream(), encoding == null ? "ISO-8859-1" : encoding );
    }
    return writer;
  }

  /**
   * Only into the page's writer: the page decides when its output goes to the client.
   */
  public void flushBuffer()
  {
    if ( writer != null )
      writer.flush();
  }
}
