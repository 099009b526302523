/*
 * Starts two JDK HttpServer backends and one LoadBalancer on loopback, then drives the balancer
 * with hand-written HTTP/1.1 requests over plain sockets. startServers finds a free port and
 * writes a load-balancer.xml that lists both backends in one island. It loads that file through
 * LoadBalancerConfig and starts the balancer; stopServers tears everything down. Each backend
 * answers with its own name, and it sets a JSESSIONID starting with that name for a client that
 * sends none. That lets a test see which server answered and whether a session stuck to its
 * server.
 */
package com.dorbevel.server.loadbalancer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The load balancer program in front of two HTTP servers on the loopback address, all through real
 * sockets.
 */
public class LoadBalancerTest
{
  /**
   * Gives each test its own directory for the generated configuration file, removed after the
   * test.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private HttpServer a, b;
  private LoadBalancer loadBalancer;
  /**
   * The port the balancer listens on, chosen in startServers before the configuration is written.
   */
  private int port;

  @Before
  public void startServers() throws Exception
  {
    a = backend( "A" );
    b = backend( "B" );
    // Binding port 0 makes the system pick a free port; the socket is closed at once so the
    // balancer can bind that port itself.
    try ( ServerSocket free = new ServerSocket( 0, 1, InetAddress.getLoopbackAddress() ) )
    {
      port = free.getLocalPort();
    }
    File file = new File( folder.getRoot(), "load-balancer.xml" );
    Files.writeString( file.toPath(), "<?xml version=\"1.0\"?>\n"
      + "<load-balancer host=\"127.0.0.1\" port=\"" + port + "\" server-connection-timeout=\"2000\">\n"
      + "  <island>\n"
      + "    <server host=\"127.0.0.1\" port=\"" + a.getAddress().getPort() + "\" />\n"
      + "    <server host=\"127.0.0.1\" port=\"" + b.getAddress().getPort() + "\" />\n"
      + "  </island>\n"
      + "</load-balancer>\n" );
    // The config must be initialised from the file before the LoadBalancer is built from it and
    // started.
    LoadBalancerConfig config = new LoadBalancerConfig();
    config.init( file.toURI().toURL() );
    loadBalancer = new LoadBalancer( config );
    loadBalancer.start();
  }

  @After
  public void stopServers() throws Exception
  {
    // Stopping a backend that a test already stopped is repeated here; the argument 0 means no
    // delay.
    loadBalancer.stop();
    a.stop( 0 );
    b.stop( 0 );
  }

  /**
   * An HTTP server that answers its name and gives a client without a session cookie a new
   * session.
   */
  private static HttpServer backend( final String name ) throws Exception
  {
    // Port 0 gives each backend its own free port; a backlog of 0 leaves the queue length to the
    // system.
    HttpServer server = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), 0 ), 0 );
    final AtomicInteger sessions = new AtomicInteger();
    server.createContext( "/", ( HttpExchange exchange ) ->
    {
      String cookie = exchange.getRequestHeaders().getFirst( "Cookie" );
      // Only a request with no JSESSIONID cookie gets a new session. Its id is the server's name
      // plus a per-server counter, for example A1, then A2.
      if ( cookie == null || !cookie.contains( "JSESSIONID=" ) )
        exchange.getResponseHeaders().add( "Set-Cookie", "JSESSIONID=" + name + sessions.incrementAndGet() + "; Path=/" );
      byte[] body = name.getBytes( StandardCharsets.US_ASCII );
      exchange.sendResponseHeaders( 200, body.length );
      exchange.getResponseBody().write( body );
      exchange.close();
    } );
    server.start();
    return server;
  }

  /**
   * One GET on a new connection to the load balancer.
   */
  private String[] get( String session ) throws Exception
  {
    try ( Socket socket = new Socket( InetAddress.getLoopbackAddress(), port ) )
    {
      return get( socket, session );
    }
  }

  /**
   * One GET on the socket: the status line, the body and the session cookie set, read by the
   * answer's Content-Length.
   */
  private static String[] get( Socket socket, String session ) throws Exception
  {
    // A 20-second read timeout makes a hung balancer fail the test instead of blocking it.
    socket.setSoTimeout( 20000 );
    OutputStream out = socket.getOutputStream();
    out.write( ( "GET / HTTP/1.1\r\nHost: localhost\r\n" + ( session == null ? "" : "Cookie: JSESSIONID=" + session + "\r\n" ) + "\r\n" ).getBytes( StandardCharsets.US_ASCII ) );
    out.flush();

    InputStream in = socket.getInputStream();
    ByteArrayOutputStream head = new ByteArrayOutputStream();
    // The head is read one byte at a time up to the blank line, so no byte of the body is consumed
    // here. The socket can then carry another request afterwards.
    while ( !head.toString( StandardCharsets.US_ASCII ).endsWith( "\r\n\r\n" ) )
    {
      int c = in.read();
      if ( c < 0 )
        break;
      head.write( c );
    }
    String[] lines = head.toString( StandardCharsets.US_ASCII ).split( "\r\n" );
    int length = 0;
    String cookie = null;
    // Index 0 is the status line; only the header lines are scanned.
    for ( int i = 1; i < lines.length; i++ )
    {
      // Header names are lowered so the match ignores case; 15 is the length of "content-length:".
      String line = lines[i].toLowerCase();
      if ( line.startsWith( "content-length:" ) )
        length = Integer.parseInt( line.substring( 15 ).trim() );
      else if ( line.startsWith( "set-cookie: jsessionid=" ) )
        cookie = lines[i].substring( 23, lines[i].indexOf( ';' ) );
    }
    // With no Content-Length the length stays 0 and no body is read.
    byte[] body = in.readNBytes( length );
    return new String[] { lines[0], new String( body, StandardCharsets.US_ASCII ), cookie };
  }

  @Test
  public void spreadsNewClientsOverBothServers() throws Exception
  {
    Set answeredBy = new HashSet();
    // Twenty requests without a cookie must reach both backends at least once.
    for ( int i = 0; i < 20; i++ )
    {
      String[] answer = get( null );
      assertEquals( "HTTP/1.1 200 OK", answer[0] );
      answeredBy.add( answer[1] );
    }
    assertEquals( Set.of( "A", "B" ), answeredBy );
  }

  @Test
  public void keepsASessionOnItsServer() throws Exception
  {
    String[] first = get( null );
    String session = first[2];
    assertNotNull( session );
    // The backend prefixes its session ids with its own name, so the id shows which server made
    // it.
    assertTrue( session.startsWith( first[1] ) );
    for ( int i = 0; i < 10; i++ )
      assertEquals( first[1], get( session )[1] );
  }

  @Test
  public void stopsSendingToAStoppedServer() throws Exception
  {
    // The balancer must detect the stopped backend and send every new client to A.
    b.stop( 0 );
    for ( int i = 0; i < 10; i++ )
    {
      String[] answer = get( null );
      assertEquals( "HTTP/1.1 200 OK", answer[0] );
      assertEquals( "A", answer[1] );
    }
  }

  @Test
  public void answers503WhenNoServerIsLeft() throws Exception
  {
    a.stop( 0 );
    b.stop( 0 );
    assertEquals( "HTTP/1.1 503 Service Unavailable", get( null )[0] );
  }

  @Test
  public void answersAHeadRequestWithAContentLengthAtOnceAndGoesOnWithTheNextRequest() throws Exception
  {
    // On /head each backend sends a Content-Length of 1 but no body (-1). The balancer must pass
    // the head on without waiting for that byte.
    for ( HttpServer server : new HttpServer[] { a, b } )
      server.createContext( "/head", ( HttpExchange exchange ) ->
      {
        exchange.getResponseHeaders().add( "Content-Length", "1" );
        exchange.sendResponseHeaders( 200, -1 );
        exchange.close();
      } );
    try ( Socket socket = new Socket( InetAddress.getLoopbackAddress(), port ) )
    {
      socket.setSoTimeout( 20000 );
      socket.getOutputStream().write( "HEAD /head HTTP/1.1\r\nHost: localhost\r\n\r\n".getBytes( StandardCharsets.US_ASCII ) );
      InputStream in = socket.getInputStream();
      String head = "";
      for ( int c; !head.endsWith( "\r\n\r\n" ) && ( c = in.read() ) >= 0; )
        head += (char) c;
      assertTrue( head, head.startsWith( "HTTP/1.1 200 OK\r\n" ) );

      // A second request on the same connection proves the balancer is ready for the next request
      // after the bodiless HEAD answer.
      String[] answer = get( socket, null );
      assertEquals( "HTTP/1.1 200 OK", answer[0] );
      assertTrue( answer[1], answer[1].equals( "A" ) || answer[1].equals( "B" ) );
    }
  }

  @Test
  public void pipingConnectionRelaysARequestToTheServerOfItsSession() throws Exception
  {
    String[] first = get( null );
    try ( ServerSocket listener = new ServerSocket( 0, 1, InetAddress.getLoopbackAddress() );
          Socket client = new Socket( InetAddress.getLoopbackAddress(), listener.getLocalPort() ) )
    {
      // The accepted server-side socket is handed to a PipingConnection, and the client writes
      // through it with the session from the first answer.
      new PipingConnection( loadBalancer ).init( listener.accept() );
      String[] answer = get( client, first[2] );
      assertEquals( "HTTP/1.1 200 OK", answer[0] );
      assertEquals( first[1], answer[1] );
    }
  }
}
