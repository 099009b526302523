package com.dorbevel.server.loadbalancer;

import com.dorbevel.util.ByteString;

import java.io.IOException;
import java.net.Socket;

/**
 * The client-to-server direction of a PipingConnection. It reads the client's first request head,
 * has the load balancer connect to the server that request is routed to (by its session ID or the
 * client's address), starts the server-to-client reader and then pipes the client's bytes to the
 * server. When the client side ends, the server is told so by the end of its input, and answers
 * what it still owes before the other direction closes the connection.
 */
public class ClientStreamReader
  extends StreamReader
{
  public ClientStreamReader( PipingConnection connection )
  {
    super( connection );
  }

  public void run()
  {
    try
    {
      int length = 0;
      while ( length < buffer.length && getRequestEnd( buffer, 0, length ) < 0 )
      {
        int read = in.read( buffer, length, buffer.length - length );
        if ( read < 0 )
          throw new IOException( "client closed before its request" );
        length += read;
      }

      ByteString sessionID = getSessionFromRequest( buffer, 0, length );
      Socket serverSocket = connection.loadBalancer.getServerSideSocket( null, connection.clientSocket.getInetAddress(), sessionID, connection );
      connection.serverSocket = serverSocket;
      connection.toClient.init( serverSocket.getInputStream(), connection.clientSocket.getOutputStream() );
      out = serverSocket.getOutputStream();

      synchronized ( connection )
      {
        connection.otherRunning = true;
      }
      connection.loadBalancer.getThreadPool().launch( connection.toClient );

      handleStreaming( buffer, length );
    }
    catch ( IOException e )
    {
    }
    catch ( InterruptedException e )
    {
      // no server came up in time
      try
      {
        connection.clientSocket.getOutputStream().write( "HTTP/1.1 503 Service Unavailable\r\n\r\n".getBytes() );
      }
      catch ( IOException ioe )
      {
      }
    }
    closed = true;

    synchronized ( connection )
    {
      try
      {
        if ( connection.otherRunning )
        {
          // the server answers what it still owes, then the other direction closes both sockets
          connection.otherRunning = false;
          connection.serverSocket.shutdownOutput();
        }
        else
        {
          connection.clientSocket.close();
          if ( connection.serverSocket != null )
            connection.serverSocket.close();
          connection.loadBalancer.releaseConnection( connection );
        }
      }
      catch ( IOException e )
      {
      }
    }
  }
}
