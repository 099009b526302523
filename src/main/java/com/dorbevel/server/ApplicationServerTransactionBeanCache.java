package com.dorbevel.server;

import com.dorbevel.server.ejb.DorbevelEntityContext;
import com.dorbevel.server.ejb.EntityContextID;
import com.dorbevel.server.ejb.EntityEJBObject;

import java.util.List;

/**
 * The entity beans a transaction has touched, found by their context id.
 */
public interface ApplicationServerTransactionBeanCache
{
  public void removeInstance( EntityEJBObject bean );

  /**
   * The first registered bean of that id that is the remote or the local copy as asked; or null.
   */
  public EntityEJBObject getEntityObject_AnyCopy( EntityContextID contextID, boolean remote );

  public DorbevelEntityContext getEntityContext( EntityContextID contextID );

  /**
   * Returns false when checkDuplicate finds the bean registered already.
   */
  public boolean registerBean( EntityEJBObject bean, boolean checkDuplicate );

  public boolean registerBean( EntityEJBObject bean, EntityContextID contextID, boolean checkDuplicate );

  public List getAllbeans( boolean clearContextFlag );

  public void removeAllInstances( EntityContextID contextID );

  public void clear();
}
