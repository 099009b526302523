/*
 * Xid whose eight data bytes encode a number taken from a process-wide counter; the global id and
 * branch qualifier return the same array, and equality compares those bytes.
 */
package com.dorbevel.server.ejb;

import javax.transaction.xa.Xid;

public class EJBXid
  implements Xid
{

  private static long currentID;

  private EJBXid(long id)
  {
    // Stores the id low byte first: 258 gives data[0]=2, data[1]=1 and zeros elsewhere.
    for (int i=0;i<8;i++)
    {
      data[i] = (byte)(id&0xFFL);
      id >>= 8;
    }
  }

  private byte[] data = new byte[8];

  public int getFormatId()
  {
    return 0;
  }

  public byte[] getGlobalTransactionId()
  {
    return data;
  }

  public byte[] getBranchQualifier()
  {
    return data;
  }

  private static Object lock = new Object();

  public static EJBXid getNextXid()
  {
    // The lock keeps each counter step atomic, so concurrent callers get distinct ids; the first
    // id is 0.
    synchronized (lock)
    {
      return new EJBXid(currentID++);
    }
  }

  /**
   * Only the data bytes are compared; the format id is always 0.
   */
  public boolean equals(Object other)
  {
    if (!(other instanceof EJBXid))
    {
      return false;
    }

    EJBXid oXid = (EJBXid)other;

    if (this.data.length != oXid.data.length)
    {
      return false;
    }

    for (int i=0;i<this.data.length;i++)
    {
      if (this.data[i] != oXid.data[i])
      {
        return false;
      }
    }

    return true;
  }
}
