/*
 * Remote home for entities. It removes an entity through its handle and returns Dorbevel metadata
 * with the bean's pool count.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.server.rmi.OrionRemoteException;

import java.rmi.RemoteException;

import javax.ejb.EJBHome;
import javax.ejb.EJBMetaData;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.NoSuchEntityException;
import javax.ejb.RemoveException;

public abstract class RemoteEntityEJBHome
  extends EntityEJBHome
  implements EJBHome
{
  public void remove(Handle eh)
    throws RemoteException, RemoveException
  {
    // The ClassCastException catch covers both a handle that yields something other than an
    // EntityEJBObject and any such exception from remove_X. Either one becomes an
    // OrionRemoteException.
    try
    {
      EJBObject ec = eh.getEJBObject();
      ((EntityEJBObject) ec).remove_X();
    }
    catch (ClassCastException e)
    {
      throw new OrionRemoteException("Unfamiliar EJBObject");
    }
    catch (NoSuchEntityException e)
    {
      throw new RemoveException("No such entity");
    }
  }

  /**
   * There is no IIOP branch here; Dorbevel metadata is always returned.
   */
  public EJBMetaData getEJBMetaData()
    throws RemoteException
  {
    return new DorbevelEJBMetaData(
      metaData,
      0,
      getBeanDescriptor().__poolCount);
  }
}
