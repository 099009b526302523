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
    pk = aPrimaryKey;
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

  // equality is decided by bean type, the cached combined hash and the primary key
  public boolean equals (Object rhs)
  {
    // A null or non-EntityContextID argument throws inside the try, prints a stack trace and
    // returns false. Different keys whose combined hashes collide compare unequal.
    try
    {
      EntityContextID _that = (EntityContextID)rhs;

      if (this.beanTypeHashCode != _that.getBeanTypeHashCode())
        return false;

      return this.hashCode() == _that.hashCode()
        && java.util.Objects.equals(this.pk, _that.pk);
    }
    catch (Exception _x)
    {
      _x.printStackTrace();

      return false;
    }
  }
}
