package com.dorbevel.net.http;

import com.dorbevel.net.NetworkConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * A network connection carried by one long HTTP exchange with a tunnel servlet (the direct mode,
 * no proxy between): it sends a POST whose body is the data to the server, and reads, after the
 * reply's headers (HttpTunnelInputStream), the reply body as the data from the server.
 */
public class HttpTunnelConnection
  implements NetworkConnection
{
  private InetAddress address;
  private int port;
  private String path;
  private boolean secure;
  private Socket socket;
  private InputStream in;

  public HttpTunnelConnection( InetAddress address, int port, String path, boolean secure )
    throws IOException
  {
    this.address = address;
    this.port = port;
    this.path = path;
    this.secure = secure;

    socket = secure ? SSLSocketFactory.getDefault().createSocket( address, port ) : new Socket( address, port );
    try
    {
      if ( secure )
      {
        SSLParameters params = ( (SSLSocket) socket ).getSSLParameters();
        params.setEndpointIdentificationAlgorithm( "HTTPS" );
        ( (SSLSocket) socket ).setSSLParameters( params );
      }
      socket.setTcpNoDelay( true );

      // HTTP/1.0, so that the reply body comes unchunked until the connection ends; the body has no
      // end the server could wait for
      String request = "POST " + path + " HTTP/1.0\r\n"
        + "Host: " + address.getHostName() + ":" + port + "\r\n"
        + "Content-Type: application/octet-stream\r\n"
        + "Content-Length: " + Integer.MAX_VALUE + "\r\n"
        + "\r\n";
      OutputStream out = socket.getOutputStream();
      out.write( request.getBytes( "ISO-8859-1" ) );
      out.flush();
    }
    catch ( IOException e )
    {
      try
      {
        socket.close();
      }
      catch ( IOException ignored )
      {
      }
      throw e;
    }
  }

  /**
   * The reply body; the reply's headers are read (and checked to come from a tunnel servlet) on
   * the first call.
   */
  public synchronized InputStream getInputStream()
    throws IOException
  {
    if ( in == null )
      in = new HttpTunnelInputStream( socket.getInputStream(), this );

    return in;
  }

  public OutputStream getOutputStream()
    throws IOException
  {
    return socket.getOutputStream();
  }

  public InetAddress getInetAddress()
  {
    return address;
  }

  public int getPort()
  {
    return port;
  }

  public void close()
    throws IOException
  {
    socket.close();
  }

  public String getURL()
  {
    return ( secure ? "https" : "http" ) + "://" + address.getHostName() + ":" + port + path;
  }

  public String getTypeDescription()
  {
    return "HTTP tunnel (" + getURL() + ")";
  }
}
