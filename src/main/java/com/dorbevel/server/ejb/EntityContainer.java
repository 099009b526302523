package com.dorbevel.server.ejb;

import com.dorbevel.server.ApplicationServerTransaction;

import java.rmi.RemoteException;

/**
 * The entity homes as other entities' generated code sees them: a related entity is reached
 * through the home of its bean, by its primary key.
 */
public interface EntityContainer
{
  /**
   * The wrapper of the entity with that key, as the transaction sees it.
   */
  public AbstractEJBObject getWrapperByPK( ApplicationServerTransaction transaction, Object primaryKey )
    throws RemoteException;

  /**
   * The wrapper of the entity with that key, its state read when first used.
   */
  public AbstractEJBObject getLazyInstance( Object primaryKey )
    throws RemoteException;

  /**
   * The entity that owns the one-to-one relation named by beanName (bean and field) and points to
   * the given key; null when none does.
   */
  public AbstractEJBObject getOneToOneOwnerFor( String beanName, Object primaryKey, ApplicationServerTransaction transaction );

  /**
   * The hash of the bean type (application, ejb-jar and bean), the same on every server.
   */
  public int getBeanTypeHashCode();

  /**
   * The hash of a primary key of this bean.
   */
  public int keyHashCode( Object primaryKey );
}
