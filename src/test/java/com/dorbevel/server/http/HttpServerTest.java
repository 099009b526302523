package com.dorbevel.server.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A web application of the default application on a started server, over sockets: servlets, a
 * static file, a filter, forward and include, the 404 page, a session, form login against the
 * principals file, PostVerifyServlet and TunnelServlet.
 */
public class HttpServerTest
{
  public static class Hello
    extends HttpServlet
  {
    /**
     * Prints the name parameter, servlet path, path info and the filter's attribute, so each reply
     * shows which mapping and dispatch reached it; for /hello/there the paths are /hello and
     * /there.
     */
    protected void doGet( HttpServletRequest request, HttpServletResponse response )
      throws IOException
    {
      response.setContentType( "text/plain" );
      response.getWriter().print( "GET " + request.getParameter( "name" ) + " " + request.getServletPath() + " " + request.getPathInfo() + " filtered="
        + request.getAttribute( "filtered" ) );
    }

    protected void doPost( HttpServletRequest request, HttpServletResponse response )
      throws IOException
    {
      // name comes from the query string and x from the form body, so both sources are merged.
      response.setContentType( "text/plain; charset=UTF-8" );
      response.getWriter().print( "POST " + request.getParameter( "name" ) + "/" + request.getParameter( "x" ) );
    }
  }

  /**
   * Its own output is dropped by the forward; the include takes a servlet's and a file's.
   */
  public static class Dispatch
    extends HttpServlet
  {
    protected void doGet( HttpServletRequest request, HttpServletResponse response )
      throws IOException, ServletException
    {
      response.setContentType( "text/plain" );
      response.getWriter().print( "[before]" );
      // The forward resets the uncommitted buffer, so [before] is missing from the reply; the
      // forwarded request carries the new name and paths.
      if ( request.getParameter( "forward" ) != null )
      {
        request.getRequestDispatcher( "/hello/there?name=forwarded" ).forward( request, response );
        return;
      }
      // The included servlet still reports the including request's path /dispatch and a null path
      // info; the filter runs for neither dispatch (filtered=null in the expected replies).
      request.getRequestDispatcher( "/hello/inc?name=included" ).include( request, response );
      request.getRequestDispatcher( "/test.txt" ).include( request, response );
      response.getWriter().print( "[after]" );
    }
  }

  public static class Counter
    extends HttpServlet
  {
    protected void doGet( HttpServletRequest request, HttpServletResponse response )
      throws IOException
    {
      // Creates the session on the first call; the count starts at 1 and rises by one for each
      // request that sends back the same session cookie.
      HttpSession session = request.getSession( true );
      Integer count = (Integer) session.getAttribute( "count" );
      count = Integer.valueOf( count == null ? 1 : count.intValue() + 1 );
      session.setAttribute( "count", count );
      response.getWriter().print( "count=" + count );
    }
  }

  public static class Secret
    extends HttpServlet
  {
    protected void doGet( HttpServletRequest request, HttpServletResponse response )
      throws IOException
    {
      // isUserInRole asks for role users, which the server settings map to group administrators.
      response.getWriter().print( "secret for " + request.getRemoteUser() + " in role " + request.isUserInRole( "users" ) );
    }
  }

  /**
   * Asks the form login to answer for the request wrapped, as a filter passes it on.
   */
  public static class Reject
    extends HttpServlet
  {
    protected void doGet( HttpServletRequest request, HttpServletResponse response )
      throws IOException, ServletException
    {
      // The wrapper stands in for the request a filter passes on; the test expects the login page
      // anyway.
      new FormHttpAuthenticator( "/login.html", "/loginerror.html" ).reject( new HttpServletRequestWrapper( request ), response );
    }
  }

  public static class Mark
    implements Filter
  {
    public void init( FilterConfig config )
    {
    }

    public void doFilter( ServletRequest request, ServletResponse response, FilterChain chain )
      throws IOException, ServletException
    {
      // Sets the attribute and the header before passing the request on, so both show up in
      // Hello's output and in the reply headers.
      request.setAttribute( "filtered", "yes" );
      ( (HttpServletResponse) response ).setHeader( "X-Filtered", "yes" );
      chain.doFilter( request, response );
    }

    public void destroy()
    {
    }
  }

  private static WebFixture web;
  /**
   * Loopback listener that the TunnelServlet relays to; the tunnel test accepts one connection on
   * it.
   */
  private static ServerSocket target;

  @BeforeClass
  public static void startServer()
    throws Exception
  {
    target = new ServerSocket( 0, 5, java.net.InetAddress.getByName( "127.0.0.1" ) );
    web = new WebFixture( "<security-role-mapping name=\"users\"><group name=\"administrators\" /></security-role-mapping>", WebFixture.servlet( "hello", Hello.class, "/hello/*" )
      + WebFixture.servlet( "dispatch", Dispatch.class, "/dispatch" ) + WebFixture.servlet( "count", Counter.class, "/count" )
      + WebFixture.servlet( "secret", Secret.class, "/secure/*" ) + WebFixture.servlet( "reject", Reject.class, "/reject" )
      + WebFixture.servlet( "post", com.dorbevel.server.http.test.PostVerifyServlet.class, "/servlet/com.dorbevel.server.http.test.PostVerifyServlet" )
      + "<servlet><servlet-name>tunnel</servlet-name><servlet-class>com.dorbevel.server.http.TunnelServlet</servlet-class><init-param>"
      + "<param-name>targetRoot</param-name><param-value>http://127.0.0.1:" + target.getLocalPort() + "/</param-value></init-param></servlet>"
      + "<servlet-mapping><servlet-name>tunnel</servlet-name><url-pattern>/tunnel/*</url-pattern></servlet-mapping>"
      + "<filter><filter-name>mark</filter-name><filter-class>" + Mark.class.getName() + "</filter-class></filter>"
      + "<filter-mapping><filter-name>mark</filter-name><url-pattern>/hello/*</url-pattern></filter-mapping>"
      + "<error-page><error-code>404</error-code><location>/notfound.html</location></error-page>"
      + "<security-constraint><web-resource-collection><web-resource-name>secure</web-resource-name><url-pattern>/secure/*</url-pattern></web-resource-collection>"
      + "<auth-constraint><role-name>users</role-name></auth-constraint></security-constraint>"
      + "<login-config><auth-method>FORM</auth-method><form-login-config><form-login-page>/login.html</form-login-page>"
      + "<form-error-page>/loginerror.html</form-error-page></form-login-config></login-config><security-role><role-name>users</role-name></security-role>",
      new Class[] { Hello.class, Dispatch.class, Counter.class, Secret.class, Reject.class, Mark.class } );
    // Pages named by the error-page and login-config entries, written into the site's web folder.
    web.write( "web/notfound.html", "<html>NO SUCH PAGE</html>" );
    web.write( "web/login.html", "<html>LOGIN FORM</html>" );
    web.write( "web/loginerror.html", "<html>LOGIN ERROR</html>" );
  }

  @AfterClass
  public static void stopServer()
    throws IOException
  {
    // web is null if startServer failed before the fixture existed.
    if ( web != null )
      web.stop();
    target.close();
  }

  @Test
  public void servletsFilesFiltersDispatchersAndThe404Page()
    throws Exception
  {
    String reply = web.get( "/hello/there?name=Bob", "" );
    assertTrue( reply, reply.startsWith( "HTTP/1.1 200 " ) );
    assertTrue( reply, reply.indexOf( "\r\nX-Filtered: yes\r\n" ) > 0 );
    assertTrue( reply, reply.endsWith( "\r\n\r\nGET Bob /hello /there filtered=yes" ) );

    // a+b%21c decodes to "a b!c".
    String body = "x=a+b%21c";
    reply = web.send( "POST /hello/there?name=Ann HTTP/1.0\r\nContent-Type: application/x-www-form-urlencoded\r\nContent-Length: "
      + body.length() + "\r\n\r\n" + body );
    assertTrue( reply, reply.endsWith( "POST Ann/a b!c" ) );

    reply = web.get( "/test.txt", "" );
    assertTrue( reply, reply.indexOf( "\r\nContent-Type: text/plain" ) > 0 );
    assertTrue( reply, reply.endsWith( "\r\n\r\nstatic text" ) );

    reply = web.get( "/dispatch?forward=1", "" );
    assertTrue( reply, reply.endsWith( "\r\n\r\nGET forwarded /hello /there filtered=null" ) );
    reply = web.get( "/dispatch", "" );
    assertTrue( reply, reply.endsWith( "\r\n\r\n[before]GET included /dispatch null filtered=nullstatic text[after]" ) );

    // The 404 status is kept while notfound.html is sent as the body.
    reply = web.get( "/nothing/here.html", "" );
    assertTrue( reply, reply.startsWith( "HTTP/1.1 404 " ) );
    assertTrue( reply, reply.endsWith( "<html>NO SUCH PAGE</html>" ) );
  }

  @Test
  public void aFormPostsParametersAreDecodedInTheCharsetOfItsContentType()
    throws Exception
  {
    // %C3%A9 decoded as UTF-8, the charset of the Content-Type, gives é; decoded as ISO-8859-1 it
    // would give two characters.
    String body = "name=Jos%C3%A9";
    String reply = web.send( "POST /hello/there HTTP/1.0\r\nContent-Type: application/x-www-form-urlencoded; charset=UTF-8\r\nContent-Length: "
      + body.length() + "\r\n\r\n" + body );
    assertTrue( reply, reply.endsWith( "POST Jos\u00e9/null" ) );
  }

  @Test
  public void aFilterMappedToADirectoryRunsForTheDirectoryPathItself()
    throws Exception
  {
    String reply = web.get( "/hello", "" );
    assertTrue( reply, reply.indexOf( "\r\nX-Filtered: yes\r\n" ) > 0 );
    assertTrue( reply, reply.endsWith( "filtered=yes" ) );
  }

  @Test
  public void aSessionKeepsItsAttributeAcrossRequests()
    throws Exception
  {
    String reply = web.get( "/count", "" );
    assertTrue( reply, reply.endsWith( "count=1" ) );
    String cookie = cookie( reply );
    assertTrue( web.get( "/count", "Cookie: " + cookie + "\r\n" ).endsWith( "count=2" ) );
    // A request without the cookie starts a new session at 1, and the first session keeps
    // counting, reaching 3.
    assertTrue( web.get( "/count", "" ).endsWith( "count=1" ) );
    assertTrue( web.get( "/count", "Cookie: " + cookie + "\r\n" ).endsWith( "count=3" ) );
  }

  @Test
  public void formLoginAdmitsAUserOfThePrincipalsFileAndRefusesAWrongPassword()
    throws Exception
  {
    // An unauthenticated request gets the login page plus a session cookie that the login posts
    // must carry.
    String reply = web.get( "/secure/page", "" );
    assertTrue( reply, reply.endsWith( "LOGIN FORM</html>" ) );
    String cookie = "Cookie: " + cookie( reply ) + "\r\n";

    reply = login( cookie, "wrong" );
    assertTrue( reply, reply.startsWith( "HTTP/1.1 403 " ) );
    assertTrue( reply, reply.endsWith( "LOGIN ERROR</html>" ) );

    reply = login( cookie, "welcome" );
    // A successful login redirects to the page first asked for in this session; the reply also
    // sets the cookie used next.
    assertTrue( reply, reply.indexOf( "\r\nLocation: http://127.0.0.1:" + web.port + "/secure/page\r\n" ) > 0 );
    reply = web.get( "/secure/page", "Cookie: " + cookie( reply ) + "\r\n" );
    assertTrue( reply, reply.endsWith( "\r\n\r\nsecret for admin in role true" ) );
  }

  @Test
  public void formLoginGivesTheSessionANewIdSoThatTheIdFromBeforeTheLoginIsNotLoggedIn()
    throws Exception
  {
    String before = "Cookie: " + cookie( web.get( "/secure/page", "" ) ) + "\r\n";
    String login = login( before, "welcome" );
    // The cookie from before the login is not logged in, so it gets the login form again.
    String reply = web.get( "/secure/page", before );
    assertTrue( reply, reply.endsWith( "LOGIN FORM</html>" ) );
    reply = web.get( "/secure/page", "Cookie: " + cookie( login ) + "\r\n" );
    assertTrue( reply, reply.endsWith( "\r\n\r\nsecret for admin in role true" ) );
  }

  @Test
  public void formLoginShowsTheLoginPageForAWrappedRequest()
    throws Exception
  {
    String reply = web.get( "/reject", "" );
    assertTrue( reply, reply.endsWith( "LOGIN FORM</html>" ) );
  }

  private static String login( String cookie, String password )
    throws IOException
  {
    // User admin; the tests show that "welcome" is admitted and any other password tried is
    // refused.
    String body = "j_username=admin&j_password=" + password;
    return web.send( "POST /secure/j_security_check HTTP/1.0\r\nHost: 127.0.0.1:" + web.port + "\r\n" + cookie
      + "Content-Type: application/x-www-form-urlencoded\r\nContent-Length: " + body.length() + "\r\n\r\n" + body );
  }

  /**
   * The bytes PostClient sends: its request head and the ints 0 to 2047.
   */
  @Test
  public void postClientsBytesReachPostVerifyServlet()
    throws Exception
  {
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream( data );
    // 2048 ints of 4 bytes make 8192 bytes, matching Content-Length; shutdownOutput then ends the
    // stream, and readAllBytes reads until the server closes.
    out.writeBytes( "POST /servlet/com.dorbevel.server.http.test.PostVerifyServlet HTTP/1.0\r\nContent-Length: 8192\r\n\r\n" );
    for ( int i = 0; i < 2048; i++ )
      out.writeInt( i );
    Socket socket = new Socket( "127.0.0.1", web.port );
    socket.setSoTimeout( 10000 );
    socket.getOutputStream().write( data.toByteArray() );
    socket.shutdownOutput();
    String reply = new String( socket.getInputStream().readAllBytes(), "ISO-8859-1" );
    socket.close();
    assertTrue( reply, reply.endsWith( "\r\n\r\nDone\n" ) );
  }

  @Test
  public void tunnelServletRelaysTheRequestToItsTargetRoot()
    throws Exception
  {
    // A one-element array lets the thread hand the request head back; on IOException it holds the
    // exception text instead, so the assertion shows it.
    final String[] head = new String[1];
    Thread relay = new Thread()
    {
      public void run()
      {
        try
        {
          Socket socket = target.accept();
          BufferedReader in = new BufferedReader( new InputStreamReader( socket.getInputStream(), "ISO-8859-1" ) );
          StringBuffer lines = new StringBuffer();
          // Reads the head lines up to the blank line, joined with '|'.
          for ( String line; ( line = in.readLine() ) != null && line.length() > 0; )
            lines.append( line ).append( '|' );
          head[0] = lines.toString();
          // Answers and closes; the HTTP/1.0 reply ends at the close.
          socket.getOutputStream().write( "HTTP/1.0 200 OK\r\nX-Target: yes\r\n\r\nrelayed".getBytes( "ISO-8859-1" ) );
          socket.close();
        }
        catch ( IOException e )
        {
          head[0] = e.toString();
        }
      }
    };
    relay.start();
    String reply = web.send( "GET /tunnel/x?y=1 HTTP/1.1\r\nHost: 127.0.0.1\r\nX-Mine: a b\r\n\r\n" );
    // The join waits at most 10 seconds, so head[0] may still be null if the relay never got its
    // connection.
    relay.join( 10000 );
    // The request line and the headers pass through unchanged, and Connection: Close is added.
    assertEquals( "GET /tunnel/x?y=1 HTTP/1.1|Host: 127.0.0.1|X-Mine: a b|Connection: Close|", head[0] );
    // The target's reply reaches the client byte for byte, status line included.
    assertEquals( "HTTP/1.0 200 OK\r\nX-Target: yes\r\n\r\nrelayed", reply );
  }

  /**
   * "JSESSIONID=…" of the reply's Set-Cookie header.
   */
  private static String cookie( String reply )
  {
    // 12 is the length of "Set-Cookie: "; the value ends at the first ';', so attributes such as
    // Path are dropped.
    int start = reply.indexOf( "Set-Cookie: " ) + 12;
    return reply.substring( start, reply.indexOf( ';', start ) );
  }
}
