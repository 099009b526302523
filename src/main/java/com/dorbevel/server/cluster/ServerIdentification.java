package com.dorbevel.server.cluster;

/**
 * A server of the cluster, as its identification message names it: the host and port of its RMI
 * server and its node id.
 */
public class ServerIdentification
{
  private String address;
  private int port;
  private long id;

  public ServerIdentification(String address, int port, long id)
  {
    this.address = address;
    this.port = port;
    this.id = id;
  }

  public String getAddress()
  {
    return address;
  }

  public int getPort()
  {
    return port;
  }
}
