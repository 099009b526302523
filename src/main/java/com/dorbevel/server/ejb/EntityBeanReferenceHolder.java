package com.dorbevel.server.ejb;

import java.io.Serializable;

/**
 * Written in place of an entity object (EJBObject): the reading end finds the entity again
 * through the home bound at homePath and the primary key.
 */
public class EntityBeanReferenceHolder
  implements Serializable
{
  public String homePath;
  public Object primaryKey;

  public String toString()
  {
    return "[entity reference " + homePath + " " + primaryKey + "]";
  }
}
