package com.dorbevel.ejb;

import com.dorbevel.server.ejb.ContainerManagedBean;

/**
 * The EJBUser entity the load testers of com.dorbevel.sql.test run against: container-managed
 * (CMP 2.0), keyed by name.
 */
public abstract class EJBUserBean
  extends ContainerManagedBean
{
  public abstract String getName();

  public abstract void setName( String name );

  public abstract String getPassword();

  public abstract void setPassword( String password );

  public String ejbCreate( String name, String password )
  {
    setName( name );
    setPassword( password );
    return null;
  }

  public void ejbPostCreate( String name, String password )
  {
  }
}
