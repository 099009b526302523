package com.dorbevel.server.ejb;

import java.io.Serializable;

/**
 * Written in place of a local stateful session object; resolved within the same application.
 */
public class LocalSessionBeanReferenceHolder
  implements Serializable
{
  public String path;
  public long id;
  public long checksum;

  public String toString()
  {
    return "[local session reference " + path + " " + id + "]";
  }
}
