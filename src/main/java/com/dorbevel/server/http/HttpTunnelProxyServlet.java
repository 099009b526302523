package com.dorbevel.server.http;

import com.dorbevel.io.IOUtils;
import com.dorbevel.net.NetworkConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

/**
 * Base of a servlet that carries a two-way byte connection as a series of POSTs, one per request
 * of the client, which passes any HTTP proxy: the server end of HttpTunnelProxyConnection. The
 * connection lives in the HTTP session. Each POST body is passed to it, and the reply is what the
 * server wrote until it next flushed, sent with the tunnel-mode header the client checks. The
 * first POST of a session opens the connection through connect, which must read the client's
 * opening from it and answer before it returns.
 */
public abstract class HttpTunnelProxyServlet
  extends HttpServlet
{
  /**
   * The reply header by which the client knows a tunnel servlet answered.
   */
  public static final String TUNNEL_MODE_HEADER = "Oracle-Tunnel-Mode";

  private static final String CONNECTION_ATTRIBUTE = HttpTunnelProxyServlet.class.getName() + ".connection";

  protected void doPost( HttpServletRequest request, HttpServletResponse response )
    throws ServletException, IOException
  {
    byte[] body = readBody( request );
    HttpSession session = request.getSession( true );
    ProxiedConnection connection;
    boolean opened = false;

    synchronized ( this )
    {
      connection = (ProxiedConnection) session.getAttribute( CONNECTION_ATTRIBUTE );
      if ( connection == null || connection.isClosed() )
      {
        connection = new ProxiedConnection( request.getRemoteAddr() );
        session.setAttribute( CONNECTION_ATTRIBUTE, connection );
        opened = true;
      }
    }

    connection.receive( body );
    if ( opened )
      connect( connection, session, request.isSecure() );

    byte[] reply = connection.takeReply();

    response.setHeader( TUNNEL_MODE_HEADER, "proxy" );
    response.setContentType( "application/octet-stream" );
    response.setContentLength( reply.length );
    OutputStream out = response.getOutputStream();
    out.write( reply );
    out.flush();
  }

  private static byte[] readBody( HttpServletRequest request )
    throws IOException
  {
    InputStream in = request.getInputStream();
    int length = request.getContentLength();

    if ( length >= 0 )
    {
      byte[] body = new byte[length];
      IOUtils.readFully( in, body, 0, length );
      return body;
    }

    return IOUtils.getContent( in );
  }

  /**
   * Serves the connection opened by the first POST of the session; secure tells that it came
   * over a secure connection.
   */
  protected abstract void connect( NetworkConnection connection, HttpSession session, boolean secure )
    throws IOException;

  /**
   * The server end of a proxied tunnel: reads the POST bodies received, and collects what is
   * written as the reply of the POST being served. It closes when the session ends.
   */
  private static class ProxiedConnection
    implements NetworkConnection, HttpSessionBindingListener
  {
    private String remoteAddress;

    private byte[] received = new byte[0];
    private int receivedPos;

    private ByteArrayOutputStream reply = new ByteArrayOutputStream();
    private int flushed;
    private boolean closed;

    private InputStream in = new InputStream()
    {
      public int read()
        throws IOException
      {
        byte[] one = new byte[1];
        return read( one, 0, 1 ) < 0 ? -1 : one[0] & 0xFF;
      }

      public int read( byte[] b, int off, int len )
        throws IOException
      {
        synchronized ( ProxiedConnection.this )
        {
          while ( receivedPos == received.length && !closed )
            waitForChange();

          if ( receivedPos == received.length )
            return -1;

          int count = Math.min( len, received.length - receivedPos );
          System.arraycopy( received, receivedPos, b, off, count );
          receivedPos += count;

          return count;
        }
      }
    };

    private OutputStream out = new OutputStream()
    {
      public void write( int b )
      {
        synchronized ( ProxiedConnection.this )
        {
          reply.write( b );
        }
      }

      public void write( byte[] b, int off, int len )
      {
        synchronized ( ProxiedConnection.this )
        {
          reply.write( b, off, len );
        }
      }

      /**
       * A flush ends the reply to the POST being served.
       */
      public void flush()
      {
        synchronized ( ProxiedConnection.this )
        {
          flushed = reply.size();
          ProxiedConnection.this.notifyAll();
        }
      }
    };

    ProxiedConnection( String remoteAddress )
    {
      this.remoteAddress = remoteAddress;
    }

    private void waitForChange()
      throws InterruptedIOException
    {
      try
      {
        wait();
      }
      catch ( InterruptedException e )
      {
        throw new InterruptedIOException( "Interrupted while waiting for the HTTP tunnel" );
      }
    }

    synchronized boolean isClosed()
    {
      return closed;
    }

    synchronized void receive( byte[] body )
    {
      byte[] joined = new byte[received.length - receivedPos + body.length];
      System.arraycopy( received, receivedPos, joined, 0, received.length - receivedPos );
      System.arraycopy( body, 0, joined, received.length - receivedPos, body.length );
      received = joined;
      receivedPos = 0;
      notifyAll();
    }

    /**
     * Waits until the server flushed a reply (or closed) and takes it; bytes written after the
     * flush stay for the next reply.
     */
    synchronized byte[] takeReply()
      throws IOException
    {
      while ( flushed == 0 && !closed )
        waitForChange();

      byte[] all = reply.toByteArray();
      int length = closed ? all.length : flushed;
      reply.reset();
      reply.write( all, length, all.length - length );
      flushed = 0;

      byte[] taken = new byte[length];
      System.arraycopy( all, 0, taken, 0, length );

      return taken;
    }

    public InputStream getInputStream()
    {
      return in;
    }

    public OutputStream getOutputStream()
    {
      return out;
    }

    public InetAddress getInetAddress()
    {
      try
      {
        return InetAddress.getByName( remoteAddress );
      }
      catch ( IOException e )
      {
        return null;
      }
    }

    /**
     * The servlet API does not tell the client's port.
     */
    public int getPort()
    {
      return 0;
    }

    public synchronized void close()
    {
      closed = true;
      notifyAll();
    }

    public String getTypeDescription()
    {
      return "HTTP proxy tunnel";
    }

    public void valueBound( HttpSessionBindingEvent event )
    {
    }

    public void valueUnbound( HttpSessionBindingEvent event )
    {
      close();
    }
  }
}
