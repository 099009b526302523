/*
 * Runs servlets that drive the JSP runtime the way translated pages do, taking their PageContext
 * from JspFactory's default factory, all mapped under one WebFixture. Page writes text, includes a
 * servlet and runs a buffered body tag, and on request it throws so that handlePageException
 * forwards to ErrorPage. Small overflows a 16-byte buffer with auto-flush off. The single test
 * compares the ends of the replies.
 */
package com.dorbevel.server.http;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.junit.Test;

public class DorbevelJSPFactoryTest
{
  /**
   * A page as the translator compiles it: its PageContext from the default factory, an error page.
   */
  public static class Page
    extends HttpServlet
  {
    public void service( HttpServletRequest request, HttpServletResponse response )
      throws IOException, ServletException
    {
      JspFactory factory = JspFactory.getDefaultFactory();
      // With latin the content type has no charset, so the reply is encoded as ISO-8859-1, and ü,
      // é and É must still come through as single bytes.
      response.setContentType( request.getParameter( "latin" ) != null ? "text/html" : "text/html; charset=UTF-8" );
      // "error.jsp" is relative to the page's /dir/ path and so reaches ErrorPage; the arguments
      // after it are needs-session, the default buffer size and auto-flush.
      PageContext pageContext = factory.getPageContext( this, request, response, "error.jsp", true, JspWriter.DEFAULT_BUFFER, true );
      JspWriter out = pageContext.getOut();
      try
      {
        out.write( "<p>\u00fc</p>" );
        // The included output must land after "<p>ü</p>", in order, even though Included writes
        // through response.getWriter.
        pageContext.include( "/included" );
        Upper tag = new Upper();
        tag.setPageContext( pageContext );
        if ( tag.doStartTag() == BodyTag.EVAL_BODY_BUFFERED )
        {
          // pushBody swaps in a BodyContent, so "body " and the second include are buffered there;
          // Upper then prints them uppercased to the earlier writer, giving "BODY [INC É]", and
          // popBody restores the page writer before doEndTag.
          out = pageContext.pushBody();
          tag.setBodyContent( (BodyContent) out );
          out.print( "body " );
          pageContext.include( "/included" );
          tag.doAfterBody();
          out = pageContext.popBody();
        }
        tag.doEndTag();
        if ( request.getParameter( "fail" ) != null )
          throw new IllegalStateException( "page failed" );
      }
      catch ( Throwable t )
      {
        // Forwards to ErrorPage; the test asserts that no buffered "<p>" reaches the client, so
        // the page output written so far is dropped.
        pageContext.handlePageException( t );
      }
      finally
      {
        // Runs on every path, including after the error page.
        factory.releasePageContext( pageContext );
      }
    }
  }

  /**
   * A page with a 16-byte buffer and no auto-flush that prints 47 bytes.
   */
  public static class Small
    extends HttpServlet
  {
    public void service( HttpServletRequest request, HttpServletResponse response )
      throws IOException, ServletException
    {
      PageContext pageContext = JspFactory.getDefaultFactory().getPageContext( this, request, response, "error.jsp", true, 16, false );
      try
      {
        // With auto-flush off, overfilling the buffer throws IOException instead of flushing, and
        // the error page prints that exception's message.
        pageContext.getOut().print( "<p>forty-seven bytes do not fit in sixteen.</p>" );
      }
      catch ( IOException e )
      {
        pageContext.handlePageException( e );
      }
      finally
      {
        JspFactory.getDefaultFactory().releasePageContext( pageContext );
      }
    }
  }

  public static class ErrorPage
    extends HttpServlet
  {
    public void service( HttpServletRequest request, HttpServletResponse response )
      throws IOException
    {
      PageContext pageContext = JspFactory.getDefaultFactory().getPageContext( this, request, response, null, false, 8192, true );
      // getException returns the throwable of the page that forwarded here.
      pageContext.getOut().print( "error: " + pageContext.getException().getMessage() );
      JspFactory.getDefaultFactory().releasePageContext( pageContext );
    }
  }

  public static class Included
    extends HttpServlet
  {
    public void service( HttpServletRequest request, HttpServletResponse response )
      throws IOException
    {
      response.getWriter().print( "[inc \u00e9]" );
    }
  }

  public static class Upper
    extends BodyTagSupport
  {
    public int doAfterBody()
      throws JspException
    {
      try
      {
        // getPreviousOut is the writer in effect before pushBody; SKIP_BODY ends the body after
        // one pass.
        getPreviousOut().print( getBodyContent().getString().toUpperCase() );
      }
      catch ( IOException e )
      {
        throw new JspException( e.getMessage() );
      }
      return SKIP_BODY;
    }
  }

  @Test
  public void aPageWritesIncludesRunsABodyTagAndReachesItsErrorPage()
    throws Exception
  {
    WebFixture web = new WebFixture( "", WebFixture.servlet( "page", Page.class, "/dir/page.jsp" ) + WebFixture.servlet( "error", ErrorPage.class, "/dir/error.jsp" )
      + WebFixture.servlet( "included", Included.class, "/included" ) + WebFixture.servlet( "small", Small.class, "/dir/small.jsp" ),
      new Class[] { Page.class, ErrorPage.class, Included.class, Upper.class, Small.class } );
    try
    {
      String page = web.get( "/dir/page.jsp", "" );
      assertTrue( page, page.endsWith( "<p>\u00fc</p>[inc \u00e9]BODY [INC \u00c9]" ) );
      String failed = web.get( "/dir/page.jsp?fail=1", "" );
      assertTrue( failed, failed.endsWith( "error: page failed" ) );
      assertFalse( failed, failed.indexOf( "<p>" ) >= 0 );
      // a page without a charset: ISO-8859-1, in its body tag too
      InputStream in = new URL( "http://127.0.0.1:" + web.port + "/dir/page.jsp?latin=1" ).openStream();
      String latin = new String( in.readAllBytes(), "ISO-8859-1" );
      in.close();
      assertTrue( latin, latin.endsWith( "<p>\u00fc</p>[inc \u00e9]BODY [INC \u00c9]" ) );
      // its writer had the default buffer before
      String small = web.get( "/dir/small.jsp", "" );
      assertTrue( small, small.endsWith( "error: JSP buffer overflow (buffer size 16)" ) );
    }
    finally
    {
      web.stop();
    }
  }
}
