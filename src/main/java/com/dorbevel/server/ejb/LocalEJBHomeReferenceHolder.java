package com.dorbevel.server.ejb;

import java.io.Serializable;

/**
 * Written in place of a local home; resolved by its location within the same application.
 */
public class LocalEJBHomeReferenceHolder
  implements Serializable
{
  public String homePath;

  public String toString()
  {
    return "[local home reference " + homePath + "]";
  }
}
