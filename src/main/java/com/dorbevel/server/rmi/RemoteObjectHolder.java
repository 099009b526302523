/*
 * Holds an int address and port pair set at construction.
 */
package com.dorbevel.server.rmi;

public class RemoteObjectHolder
{
  public int address;
  public int port;

  public RemoteObjectHolder(int address, int port)
  {
    this.address = address;
    this.port    = port;
  }
}
