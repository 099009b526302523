package com.dorbevel.server.administration;

import java.io.Serializable;

/**
 * A file (a class) sent to a remote class loader with its modification time (milliseconds); the
 * data is null when the requester's copy is current.
 */
public class RemoteData
  implements Serializable
{
  private byte[] data;
  private long lastModified;

  public RemoteData( byte[] data, long lastModified )
  {
    this.data = data;
    this.lastModified = lastModified;
  }

  public byte[] getData()
  {
    return data;
  }

  public long getLastModified()
  {
    return lastModified;
  }
}
