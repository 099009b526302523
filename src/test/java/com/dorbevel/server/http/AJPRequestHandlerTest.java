package com.dorbevel.server.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Assume;
import org.junit.Test;

/**
 * A web site with protocol="ajp13": spoken to in AJP13 packets as mod_proxy_ajp speaks (each
 * packet in one write, the first body packet unasked), and behind Debian's Apache httpd with
 * mod_proxy_ajp (skipped without /usr/sbin/apache2).
 */
public class AJPRequestHandlerTest
{
  /**
   * Debian's httpd binary; if it cannot be executed, Assume skips the httpd test rather than
   * failing it.
   */
  private static final File HTTPD = new File( "/usr/sbin/apache2" );

  public static class Echo
    extends HttpServlet
  {
    /**
     * Reads the whole request body one byte at a time, counting the bytes and adding their
     * unsigned values, then prints one line; a missing query prints as "null", which the POST
     * assertions expect.
     */
    protected void service( HttpServletRequest request, HttpServletResponse response )
      throws IOException
    {
      int sum = 0;
      int count = 0;
      InputStream in = request.getInputStream();
      for ( int b; ( b = in.read() ) >= 0; count++ )
        sum += b;
      response.setContentType( "text/plain" );
      response.getWriter().print( request.getMethod() + " " + request.getRequestURI() + "?" + request.getQueryString() + " from " + request.getRemoteAddr() + " to "
        + request.getServerName() + ":" + request.getServerPort() + " " + count + " bytes, sum " + sum );
    }
  }

  private static final String WEB_XML = WebFixture.servlet( "echo", Echo.class, "/echo/*" );

  private static WebFixture ajpSite( String serverXml )
    throws Exception
  {
    // serverXml carries the connection-limit settings of the tests that need them; the other tests
    // pass an empty string.
    return new WebFixture( serverXml, "protocol=\"ajp13\"", "", WEB_XML, new Class[] { Echo.class } );
  }

  /**
   * Byte i holds i modulo 256 as a signed byte, so bodies longer than 256 bytes repeat the pattern
   * 0 to 255.
   */
  private static byte[] body( int length )
  {
    byte[] body = new byte[length];
    for ( int i = 0; i < body.length; i++ )
      body[i] = (byte) i;
    return body;
  }

  private static int sum( byte[] body )
  {
    int sum = 0;
    for ( int i = 0; i < body.length; i++ )
      sum += body[i] & 0xFF;
    return sum;
  }

  @Test( timeout = 60000 )
  public void servesRequestsWithBodiesInPacketsOnOneConnection()
    throws Exception
  {
    WebFixture web = ajpSite( "" );
    try
    {
      Client client = new Client( web.port );
      // Method code 2 gives GET and 4 gives POST, as the expected replies show; the remote address
      // and the server name and port come from the forward request's fields, not from the socket.
      assertEquals( "200 GET /echo/a?x=1 from 10.0.0.9 to front.example:80 0 bytes, sum 0", client.request( 2, "/echo/a", "x=1", null ) );
      assertEquals( "text/plain", client.contentType );

      byte[] body = body( 10000 );
      // The 10000 bytes go as 8186 in the first, unasked packet and the remaining 1814 after one
      // get-body-chunk request, hence exactly one ask.
      assertEquals( "200 POST /echo/b?null from 10.0.0.9 to front.example:80 10000 bytes, sum " + sum( body ), client.request( 4, "/echo/b", null, body ) );
      assertEquals( 1, client.bodyChunksAsked );

      // The CPING goes over the same connection after two requests, so it also checks that the
      // connection stayed open and in step.
      client.send( new byte[] { 10 } ); // CPING
      assertEquals( "[9]", Arrays.toString( client.readPacket() ) ); // CPONG
      client.socket.close();
    }
    finally
    {
      web.stop();
    }
  }

  @Test( timeout = 60000 )
  public void aConnectionOverTheLimitGetsTheBusyReply()
    throws Exception
  {
    // With one connection allowed, a second socket gets a plain HTTP 503 reply instead of AJP
    // packets; reading it to end of stream shows that the server then closes it.
    WebFixture web = ajpSite( "<ajp-max-connections>1</ajp-max-connections>" );
    try
    {
      Client first = new Client( web.port );
      first.request( 2, "/echo/a", null, null );
      Socket second = new Socket( "127.0.0.1", web.port );
      second.setSoTimeout( 10000 );
      String reply = new String( readAll( second.getInputStream() ), "ISO-8859-1" );
      second.close();
      assertTrue( reply, reply.startsWith( "HTTP/1.0 503" ) );
      // The first connection, idle while the second was turned away, must still serve requests.
      assertTrue( first.request( 2, "/echo/a", null, null ).startsWith( "200 " ) );
      first.socket.close();
    }
    finally
    {
      web.stop();
    }
  }

  /**
   * With ajp-close-lru-connection, the idle connection is closed for the new one.
   */
  @Test( timeout = 60000 )
  public void overTheLimitTheIdleConnectionMakesRoom()
    throws Exception
  {
    WebFixture web = ajpSite( "<ajp-max-connections>1</ajp-max-connections><ajp-close-lru-connection>true</ajp-close-lru-connection>" );
    try
    {
      Client first = new Client( web.port );
      first.request( 2, "/echo/a", null, null );
      Client second = new Client( web.port );
      assertTrue( second.request( 2, "/echo/b", null, null ).startsWith( "200 GET /echo/b" ) );
      // -1 shows that the server closed the older, idle connection to admit the second one.
      assertEquals( -1, first.in.read() );
      second.socket.close();
      first.socket.close();
    }
    finally
    {
      web.stop();
    }
  }

  /**
   * With ajp-connection-limit-wait-timeout, a new connection waits for a handler to come free.
   */
  @Test( timeout = 60000 )
  public void overTheLimitANewConnectionWaitsForAHandler()
    throws Exception
  {
    WebFixture web = ajpSite( "<ajp-max-connections>1</ajp-max-connections><ajp-connection-limit-wait-timeout>20</ajp-connection-limit-wait-timeout>" );
    try
    {
      Client first = new Client( web.port );
      first.request( 2, "/echo/a", null, null );
      Client second = new Client( web.port );
      // The pause lets the second connection reach the server and wait before the first is closed;
      // its request then succeeds only if it was kept waiting rather than refused.
      Thread.sleep( 500 );
      first.socket.close();
      assertTrue( second.request( 2, "/echo/b", null, null ).startsWith( "200 GET /echo/b" ) );
      second.socket.close();
    }
    finally
    {
      web.stop();
    }
  }

  /**
   * Apache httpd on loopback forwards to the site with mod_proxy_ajp ("ProxyPass /
   * ajp://127.0.0.1:port/"); it runs in the foreground with its files in the fixture's folder.
   */
  @Test( timeout = 60000 )
  public void behindApacheHttpdAGetAndAPostWithABodyReachTheServlet()
    throws Exception
  {
    Assume.assumeTrue( "no " + HTTPD, HTTPD.canExecute() );
    WebFixture web = ajpSite( "" );
    Process httpd = null;
    try
    {
      // httpd's listening port, found by binding port 0 and releasing it.
      int port = freePort();
      String folder = new File( web.home, "httpd" ).getAbsolutePath();
      String modules = "/usr/lib/apache2/modules/";
      // The config keeps all of httpd's runtime files (pid, error log) under the fixture's home
      // and proxies every path to the site's AJP port; when run as root, httpd serves requests as
      // www-data.
      web.write( "httpd/httpd.conf", "ServerRoot " + folder + "\nDefaultRuntimeDir " + folder + "\nPidFile " + folder + "/httpd.pid\nErrorLog " + folder + "/error.log\n"
        + "ServerName 127.0.0.1\nListen 127.0.0.1:" + port + "\n"
        + ( System.getProperty( "user.name" ).equals( "root" ) ? "User www-data\nGroup www-data\n" : "" )
        + "LoadModule mpm_event_module " + modules + "mod_mpm_event.so\nLoadModule authz_core_module " + modules + "mod_authz_core.so\n"
        + "LoadModule proxy_module " + modules + "mod_proxy.so\nLoadModule proxy_ajp_module " + modules + "mod_proxy_ajp.so\n"
        + "ProxyPass / ajp://127.0.0.1:" + web.port + "/\n" );
      // -DFOREGROUND keeps httpd as this Process so that it can be stopped below; all of its
      // output goes to out.log in the same folder.
      httpd = new ProcessBuilder( HTTPD.getPath(), "-f", folder + "/httpd.conf", "-DFOREGROUND" ).redirectErrorStream( true )
        .redirectOutput( new File( folder, "out.log" ) ).start();
      waitForPort( port, httpd );

      String front = "127.0.0.1:" + port;
      // Through httpd, the servlet sees the loopback client address, and the front's own host and
      // port as the server.
      assertEquals( "200 GET /echo/a?x=1 from 127.0.0.1 to " + front + " 0 bytes, sum 0", request( "http://" + front + "/echo/a?x=1", null, false ) );
      byte[] body = body( 20000 );
      // 20000 bytes need more than two AJP body packets, so the server must ask for more; the next
      // request sends the same body to httpd chunked instead of with a Content-Length.
      assertEquals( "200 POST /echo/b?null from 127.0.0.1 to " + front + " 20000 bytes, sum " + sum( body ), request( "http://" + front + "/echo/b", body, false ) );
      assertEquals( "200 POST /echo/c?null from 127.0.0.1 to " + front + " 20000 bytes, sum " + sum( body ), request( "http://" + front + "/echo/c", body, true ) );
    }
    finally
    {
      if ( httpd != null )
      {
        // destroy asks httpd to stop; if it is still running after 10 seconds it is killed, so the
        // test never leaves it behind.
        httpd.destroy();
        if ( !httpd.waitFor( 10, TimeUnit.SECONDS ) )
          httpd.destroyForcibly().waitFor();
      }
      web.stop();
    }
  }

  private static int freePort()
    throws IOException
  {
    ServerSocket socket = new ServerSocket( 0 );
    int port = socket.getLocalPort();
    socket.close();
    return port;
  }

  private static void waitForPort( int port, Process process )
    throws Exception
  {
    // Polls every 100 ms for up to 20 seconds; a connect that succeeds means httpd is listening.
    for ( long end = System.currentTimeMillis() + 20000; ; Thread.sleep( 100 ) )
    {
      try
      {
        new Socket( "127.0.0.1", port ).close();
        return;
      }
      catch ( IOException e )
      {
        // Fails at once if httpd has exited, for example over a bad config, instead of waiting out
        // the deadline.
        if ( !process.isAlive() || System.currentTimeMillis() > end )
          throw new IOException( "httpd did not start: " + e.getMessage() );
      }
    }
  }

  /**
   * The status and the body of the answer to a GET (body null) or a POST, with a Content-Length or
   * chunked.
   */
  private static String request( String url, byte[] body, boolean chunked )
    throws IOException
  {
    HttpURLConnection connection = (HttpURLConnection) new URL( url ).openConnection();
    if ( body != null )
    {
      connection.setDoOutput( true );
      if ( chunked )
        connection.setChunkedStreamingMode( 4096 );
      else
        connection.setFixedLengthStreamingMode( body.length );
      OutputStream out = connection.getOutputStream();
      out.write( body );
      out.close();
    }
    // getResponseCode sends the request and reads the status; getInputStream throws IOException on
    // a 4xx or 5xx status, so such an answer fails the test with that exception.
    int status = connection.getResponseCode();
    String answer = new String( readAll( connection.getInputStream() ), "UTF-8" );
    connection.disconnect();
    return status + " " + answer;
  }

  private static byte[] readAll( InputStream in )
    throws IOException
  {
    ByteArrayOutputStream all = new ByteArrayOutputStream();
    byte[] buffer = new byte[1024];
    // Reads until end of stream; read returns 0 only for an empty buffer, so the loop ends only at
    // -1.
    for ( int n; ( n = in.read( buffer ) ) > 0; )
      all.write( buffer, 0, n );
    return all.toByteArray();
  }

  /**
   * A front web server's side of one AJP13 connection.
   */
  private static class Client
  {
    final Socket socket;
    final DataInputStream in;
    /**
     * Set from the last Content-Type header received; bodyChunksAsked is reset by each request and
     * counts the server's get-body-chunk packets.
     */
    String contentType;
    int bodyChunksAsked;

    Client( int port )
      throws IOException
    {
      socket = new Socket( "127.0.0.1", port );
      // A ten-second read timeout makes a server that stops answering fail the test instead of
      // hanging it.
      socket.setSoTimeout( 10000 );
      in = new DataInputStream( socket.getInputStream() );
    }

    /**
     * Sends a forward request (with the body's first packet unasked, the rest when asked); returns
     * the status and the body of the answer.
     */
    String request( int method, String uri, String query, byte[] body )
      throws IOException
    {
      // Forward-request layout in order: prefix 2, method code, protocol, URI, remote address,
      // remote host (null), server name, port, SSL flag 0, header count, headers, attributes, then
      // the 0xFF terminator.
      ByteArrayOutputStream packet = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream( packet );
      out.write( 2 );
      out.write( method );
      string( out, "HTTP/1.1" );
      string( out, uri );
      string( out, "10.0.0.9" );
      string( out, null );
      string( out, "front.example" );
      out.writeShort( 80 );
      out.write( 0 );
      // Exactly one header, Content-Length, when there is a body; a GET sends none.
      out.writeShort( body == null ? 0 : 1 );
      if ( body != null )
      {
        out.writeShort( 0xA008 ); // Content-Length
        string( out, String.valueOf( body.length ) );
      }
      if ( query != null )
      {
        // Attribute 5 carries the query string, without its '?'.
        out.write( 5 );
        string( out, query );
      }
      out.write( 0xFF );
      send( packet.toByteArray() );

      // The first body packet goes out without being asked for, as mod_proxy_ajp sends it: 8186
      // bytes of data plus the 2-byte length and the 4-byte packet head make 8192. sent records
      // how much of the body the server has already been given.
      int sent = body == null ? 0 : sendBody( body, 0, 8186 );
      int status = 0;
      ByteArrayOutputStream content = new ByteArrayOutputStream();
      bodyChunksAsked = 0;
      while ( true )
      {
        DataInputStream reply = new DataInputStream( new ByteArrayInputStream( readPacket() ) );
        // Server packet types: 4 for headers, 3 for a body chunk, 6 for a request for more body, 5
        // for the end; any other type fails the assertEquals.
        int type = reply.read();
        if ( type == 4 )
        {
          status = reply.readUnsignedShort();
          readString( reply );
          for ( int n = reply.readUnsignedShort(); n > 0; n-- )
          {
            int name = reply.readUnsignedShort();
            // Below 0xA000 the value is the length of a header name sent as a string, and skipping
            // length + 1 bytes passes the name and its 0 terminator; coded names are read, with
            // 0xA001 (Content-Type) kept.
            if ( name < 0xA000 )
            {
              reply.skipBytes( name + 1 );
              readString( reply );
            }
            else if ( name == 0xA001 )
              contentType = readString( reply );
            else
              readString( reply );
          }
        }
        else if ( type == 3 )
        {
          byte[] chunk = new byte[reply.readUnsignedShort()];
          reply.readFully( chunk );
          content.write( chunk );
        }
        else if ( type == 6 )
        {
          bodyChunksAsked++;
          // The size the server asks for caps the packet; once the body is used up, sendBody sends
          // a packet whose length is 0.
          sent += sendBody( body, sent, reply.readUnsignedShort() );
        }
        else
        {
          assertEquals( 5, type );
          // The chunks are decoded as UTF-8 together once the end packet arrives; status stays 0
          // if no header packet came.
          return status + " " + content.toString( "UTF-8" );
        }
      }
    }

    /**
     * The payload of the server's next packet ('A' 'B', the length, the payload).
     */
    byte[] readPacket()
      throws IOException
    {
      // Any other first bytes, including -1 at end of stream, fail the assertion.
      assertEquals( 'A', in.read() );
      assertEquals( 'B', in.read() );
      byte[] payload = new byte[in.readUnsignedShort()];
      in.readFully( payload );
      return payload;
    }

    private int sendBody( byte[] body, int from, int max )
      throws IOException
    {
      // Sends at most max bytes starting at from, and returns the count so that the caller can
      // advance.
      int length = Math.min( max, body.length - from );
      ByteArrayOutputStream packet = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream( packet );
      out.writeShort( length );
      out.write( body, from, length );
      send( packet.toByteArray() );
      return length;
    }

    void send( byte[] payload )
      throws IOException
    {
      ByteArrayOutputStream packet = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream( packet );
      // Packets to the server start with 0x12 0x34 and the payload length; the packet is built
      // whole so that it reaches the socket in a single write.
      out.write( 0x12 );
      out.write( 0x34 );
      out.writeShort( payload.length );
      out.write( payload );
      socket.getOutputStream().write( packet.toByteArray() );
    }

    private static void string( DataOutputStream out, String s )
      throws IOException
    {
      // null is written as length 0xFFFF with no bytes and no terminator; otherwise the length,
      // the ISO-8859-1 bytes (one per char, so the length equals the byte count) and a 0 byte the
      // length does not count.
      if ( s == null )
      {
        out.writeShort( 0xFFFF );
        return;
      }
      out.writeShort( s.length() );
      out.write( s.getBytes( "ISO-8859-1" ) );
      out.write( 0 );
    }

    private static String readString( DataInputStream in )
      throws IOException
    {
      int length = in.readUnsignedShort();
      if ( length == 0xFFFF )
        return null;
      byte[] bytes = new byte[length];
      in.readFully( bytes );
      // Skips the 0 terminator that follows the bytes.
      in.read();
      return new String( bytes, "ISO-8859-1" );
    }
  }
}
