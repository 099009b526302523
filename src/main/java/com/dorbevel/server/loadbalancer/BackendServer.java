package com.dorbevel.server.loadbalancer;

import java.net.InetAddress;

/**
 * One HTTP server behind the load balancer, in its island. lastAlive is the time it was last
 * reported alive; -1 marks it dead, and a dead server is never picked again (an alive report for
 * the same address and port adds a new BackendServer).
 */
public class BackendServer
{
  public InetAddress address;
  public int port;
  public Island island;
  private volatile long lastAlive;

  public BackendServer( InetAddress address, int port, Island island )
  {
    this.address = address;
    this.port = port;
    this.island = island;
    this.lastAlive = System.currentTimeMillis();
  }

  public InetAddress getAddress()
  {
    return address;
  }

  public int getPort()
  {
    return port;
  }

  public boolean isAvailable()
  {
    return lastAlive >= 0;
  }

  public void setLastAlive( long lastAlive )
  {
    this.lastAlive = lastAlive;
  }

  public String toString()
  {
    return address.getHostAddress() + ":" + port;
  }
}
