package com.oracle.server.ejb.container.deployment;

import com.dorbevel.server.ejb.AbstractEJBHome;
import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;
import com.oracle.server.ejb.persistence.deployment.EntityDescriptor;

/**
 * The container's view of an entity handled by a pluggable persistence manager: the persistence
 * manager's EntityDescriptor plus the server's own descriptor of the bean, the names of the
 * wrapper classes generated for it and its homes.
 */
public interface ContainerEntityDescriptor extends EntityDescriptor
{
  public EntityBeanDescriptor getEntityBeanDescriptor();

  /**
   * The class name of the persistence manager the bean is deployed with.
   */
  public String getPMClassName();

  /**
   * The generated wrapper class names; each is assigned on first call when the bean has that
   * interface, else null.
   */
  public String getRemoteImplClassName();

  public String getLocalImplClassName();

  public String getHomeImplClassName();

  public String getLocalHomeImplClassName();

  /**
   * The home of the local or the remote view, created on first call.
   */
  public AbstractEJBHome createHomeInstance( boolean local ) throws InstantiationException;
}
