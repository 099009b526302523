/*
 * Adapts a connected Socket to NetworkConnection by passing each call straight to that socket, so
 * the streams, peer address and port are the socket's own, and closing the connection closes the
 * socket.
 */
package com.dorbevel.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 * A NetworkConnection over a connected socket.
 */
public class SocketNetworkConnection implements NetworkConnection
{
  private final Socket socket;

  public SocketNetworkConnection( Socket socket )
  {
    this.socket = socket;
  }

  /**
   * Hands out the socket itself, so callers can reach settings the interface lacks; closing it
   * ends this connection too.
   */
  public Socket getSocket()
  {
    return socket;
  }

  public InputStream getInputStream() throws IOException
  {
    return socket.getInputStream();
  }

  public OutputStream getOutputStream() throws IOException
  {
    return socket.getOutputStream();
  }

  public InetAddress getInetAddress()
  {
    return socket.getInetAddress();
  }

  public int getPort()
  {
    return socket.getPort();
  }

  public void close() throws IOException
  {
    socket.close();
  }

  public String getTypeDescription()
  {
    return "Socket";
  }
}
