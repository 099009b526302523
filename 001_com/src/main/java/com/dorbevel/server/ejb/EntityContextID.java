package com.dorbevel.server.ejb;

public class EntityContextID
{
  private String appName;
  private String jarName;
  private String beanName;
  private Object pk;
  private int    beanTypeHashCode;
  private int    cachedHashCode;

  public EntityContextID (EntityEJBHome aHome, Object aPrimaryKey)
  {
    beanTypeHashCode = aHome.getBeanTypeHashCode();
    // Type hash 12 and key hash 7 give "12_7".hashCode().
    cachedHashCode = (beanTypeHashCode + "_" + aHome.keyHashCode(aPrimaryKey)).hashCode();
  }

  public int hashCode()
  {
    return cachedHashCode;
  }

  public int getBeanTypeHashCode()
  {
    return beanTypeHashCode;
  }

  // equality is decided by bean type and the cached combined hash only
  public boolean equals (Object rhs)
  {
    // A null or non-EntityContextID argument throws inside the try, prints a stack trace and
    // returns false. Different keys whose combined hashes collide compare equal.
    try
    {
      EntityContextID _that = (EntityContextID)rhs;

      if (this.beanTypeHashCode != _that.getBeanTypeHashCode())
        return false;

      return this.hashCode() == _that.hashCode();
    }
    catch (Exception _x)
    {
      _x.printStackTrace();

      return false;
    }
  }
}
