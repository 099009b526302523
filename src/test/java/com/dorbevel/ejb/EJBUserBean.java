package com.dorbevel.ejb;

import javax.ejb.EntityBean;
import javax.ejb.EntityContext;

/**
 * The EJBUser entity the load testers of com.dorbevel.sql.test run against: container-managed
 * (CMP 2.0), keyed by name.
 */
public abstract class EJBUserBean
  implements EntityBean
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

  public void setEntityContext( EntityContext context )
  {
  }

  public void unsetEntityContext()
  {
  }

  public void ejbActivate()
  {
  }

  public void ejbPassivate()
  {
  }

  public void ejbLoad()
  {
  }

  public void ejbStore()
  {
  }

  public void ejbRemove()
  {
  }
}
