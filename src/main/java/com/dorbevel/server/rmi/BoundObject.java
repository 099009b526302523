package com.dorbevel.server.rmi;

/**
 * A local object that was sent to the other end of a connection as an ObjectInfo: calls that
 * name its id and checksum are made on it.
 */
public class BoundObject
{
  public Object           object;
  public long             id;
  public RMIInterfaceType type;
  public long             checksum;
}
