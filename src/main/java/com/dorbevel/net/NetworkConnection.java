package com.dorbevel.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;

/**
 * A two-way byte connection to a peer, over a plain socket or a tunnel.
 */
public interface NetworkConnection
{
  public InputStream getInputStream() throws IOException;

  public OutputStream getOutputStream() throws IOException;

  /**
   * The peer's address.
   */
  public InetAddress getInetAddress();

  /**
   * The peer's port.
   */
  public int getPort();

  public void close() throws IOException;

  /**
   * A short text naming the kind of connection, for administration listings.
   */
  public String getTypeDescription();
}
