package com.dorbevel.server.http;

import com.dorbevel.net.NetworkConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base of a servlet that carries a two-way byte connection inside one long HTTP exchange, the
 * server end of HttpTunnelConnection: the reply headers go out at once with the tunnel-mode header,
 * then the request body is the data from the client and the reply body the data to it. The
 * subclass serves the connection in connect, which returns when the connection ends.
 */
public abstract class HttpTunnelServlet
  extends HttpServlet
{
  protected void service( HttpServletRequest request, HttpServletResponse response )
    throws ServletException, IOException
  {
    response.setHeader( HttpTunnelProxyServlet.TUNNEL_MODE_HEADER, "direct" );
    response.setContentType( "application/octet-stream" );
    response.flushBuffer();

    connect( new TunnelConnection( request, response ) );
  }

  protected abstract void connect( NetworkConnection connection )
    throws IOException;

  /**
   * The request and reply bodies of the exchange as a network connection; closing it ends the
   * reply.
   */
  private static class TunnelConnection
    implements NetworkConnection
  {
    private HttpServletRequest request;
    private HttpServletResponse response;

    TunnelConnection( HttpServletRequest request, HttpServletResponse response )
    {
      this.request = request;
      this.response = response;
    }

    public InputStream getInputStream()
      throws IOException
    {
      return request.getInputStream();
    }

    public OutputStream getOutputStream()
      throws IOException
    {
      return response.getOutputStream();
    }

    public InetAddress getInetAddress()
    {
      try
      {
        return InetAddress.getByName( request.getRemoteAddr() );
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

    public void close()
      throws IOException
    {
      response.getOutputStream().close();
    }

    public String getTypeDescription()
    {
      return "HTTP tunnel";
    }
  }
}
