package com.dorbevel.server;

import com.dorbevel.util.Logger;

import java.net.InetAddress;

/**
 * The settings every service of the server has: where it listens and where it logs.
 */
public interface ServerConfig
{
  public InetAddress getAddress();

  public int getPort();

  public Logger getLogger();
}
