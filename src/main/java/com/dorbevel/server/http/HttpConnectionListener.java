package com.dorbevel.server.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

/**
 * Accepts the connections of one address and port and serves each with an HttpRequestHandler on
 * the server's thread pool. The sites on the port share it; the handler picks the site by the
 * request's host name. The socket is opened when the listener is made, so a port in use shows at
 * once; the accept loop waits until the server is up.
 */
public class HttpConnectionListener
  implements Runnable
{
  /**
   * What a client gets when the server cannot take its connection.
   */
  public static final byte[] SERVER_BUSY_MESSAGE = ( "HTTP/1.0 503 Service Unavailable\r\nContent-Type: text/html\r\nConnection: Close\r\n\r\n"
    + "<HTML><HEAD><TITLE>503 Service Unavailable</TITLE></HEAD><BODY><H1>503 Service Unavailable</H1>The server is too busy, try again later.</BODY></HTML>" ).getBytes();

  /**
   * Milliseconds a connection may stay silent: between the requests of a kept-alive connection, or
   * within a request.
   */
  static final int SOCKET_TIMEOUT = 15000;

  protected HttpServer server;
  protected HttpSiteConfig config;
  protected HttpSite[] sites;
  protected ServerSocket socket;
  protected volatile boolean alive;
  private InetAddress address;

  public HttpConnectionListener( HttpServer server, InetAddress address, HttpSiteConfig config, int backlog )
    throws IOException, InstantiationException
  {
    this.server = server;
    this.address = address;
    this.config = config;

    if ( config.isSecure() )
    {
      if ( config.getSSLConfig() == null )
        throw new InstantiationException( "Secure web-site " + config.getName() + " without <ssl-config>" );
      socket = config.getSSLConfig().createServerSocket( address, config.getPort(), backlog );
    }
    else
    {
      socket = new ServerSocket();
      try
      {
        socket.setReuseAddress( true );
        socket.bind( new InetSocketAddress( address, config.getPort() ), backlog );
      }
      catch ( IOException e )
      {
        socket.close();
        throw e;
      }
    }
    alive = true;
  }

  /**
   * Serves the site here too; a site of the same document replaces the one there.
   */
  public synchronized void add( HttpSite site )
  {
    if ( sites == null )
    {
      sites = new HttpSite[] { site };
      return;
    }

    for ( int i = 0; i < sites.length; i++ )
      if ( sites[i] == site || ( sites[i].getName() != null && sites[i].getName().equals( site.getName() ) ) )
      {
        HttpSite[] copy = sites.clone();
        copy[i] = site;
        sites = copy;
        return;
      }

    HttpSite[] grown = new HttpSite[sites.length + 1];
    System.arraycopy( sites, 0, grown, 0, sites.length );
    grown[sites.length] = site;
    sites = grown;
  }

  synchronized void remove( HttpSite site )
  {
    if ( sites == null )
      return;

    int count = 0;
    HttpSite[] remaining = new HttpSite[sites.length];
    for ( int i = 0; i < sites.length; i++ )
      if ( sites[i] != site )
        remaining[count++] = sites[i];
    sites = Arrays.copyOf( remaining, count );
  }

  public ServerSocket getSocket()
  {
    return socket;
  }

  public InetAddress getAddress()
  {
    return socket.getInetAddress();
  }

  public int getPort()
  {
    return socket.getLocalPort();
  }

  public boolean isSecure()
  {
    return config.isSecure();
  }

  /**
   * Waits until the server has started; false when it stops first or this listener is closed.
   */
  protected boolean waitForAlive()
  {
    while ( alive && !server.server.isInitialized() )
    {
      if ( !server.server.isAlive() )
        return false;
      try
      {
        Thread.sleep( 100 );
      }
      catch ( InterruptedException e )
      {
        return false;
      }
    }
    return alive;
  }

  public void run()
  {
    if ( !waitForAlive() )
      return;

    Thread.currentThread().setName( "HttpConnectionListener " + Arrays.asList( sites ) );

    try
    {
      while ( alive )
      {
        Socket client;
        try
        {
          client = socket.accept();
        }
        catch ( IOException e )
        {
          if ( alive )
            server.log( "Error accepting a connection on port " + getPort() + ": " + e.getMessage() );
          continue;
        }

        try
        {
          client.setTcpNoDelay( true );
          client.setSoTimeout( SOCKET_TIMEOUT );

          HttpRequestHandler handler = new HttpRequestHandler( server );
          handler.socket = client;
          handler.site = sites;
          server.server.getThreadPool().launch( handler );
        }
        catch ( IOException e )
        {
          try
          {
            client.close();
          }
          catch ( IOException closing )
          {
          }
        }
      }
    }
    finally
    {
      try
      {
        socket.close();
      }
      catch ( IOException e )
      {
      }
    }
  }

  /**
   * Stops accepting and closes the socket.
   */
  public void destroy()
  {
    alive = false;
    try
    {
      socket.close();
    }
    catch ( IOException e )
    {
    }
  }

  public String toString()
  {
    return "listener on port " + getPort();
  }
}
