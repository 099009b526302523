package com.dorbevel.server.ejb;

import javax.ejb.EntityBean;
import javax.ejb.EntityContext;

/**
 * The callbacks of a container-managed entity bean that leaves all to the container.
 */
public abstract class ContainerManagedBean
  implements EntityBean
{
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
