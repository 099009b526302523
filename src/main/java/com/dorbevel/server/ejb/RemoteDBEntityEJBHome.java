/*
 * Remote home for database-backed entities. It removes an entity through its handle, exports
 * entity objects by creating their key and registering them with the POA, and builds metadata in
 * IIOP or Dorbevel form.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.server.rmi.OrionRemoteException;
import com.oracle.ejb.portable.EJBMetaDataImpl;
import com.oracle.iiop.server.IIOPUtil;

import java.rmi.RemoteException;

import javax.ejb.EJBHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBMetaData;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.NoSuchEntityException;
import javax.ejb.RemoveException;

public abstract class RemoteDBEntityEJBHome
  extends DBEntityEJBHome
  implements EJBHome
{
  public void remove(Handle eh)
    throws RemoteException, RemoveException
  {
    try
    {
      EJBObject ec = eh.getEJBObject();
      // A handle that yields a local object is refused with a remote exception instead of being
      // removed.
      if (ec instanceof EJBLocalObject)
      {
        throw new OrionRemoteException("EJBLocalObject was not expected.");
      } else
      {
        ec.remove();
      }
    }
    catch (NoSuchEntityException e)
    {
      // A missing entity reaches the caller as a RemoveException rather than a
      // NoSuchEntityException.
      throw new RemoveException("No such entity");
    }
  }

  public void exportObject(DBEntityEJBObject obj)
  {
    obj.createObjectKey();
    obj.registerWithPOA();
  }

  public EJBMetaData getEJBMetaData()
    throws RemoteException
  {
    // Under IIOP, the metadata carries a stub from the protocol manager. Otherwise it is Dorbevel
    // metadata with the pool count.
    if (IIOPUtil.iiop())
      return new EJBMetaDataImpl(
        getProtocolMgr().getStub(this, getClass().getClassLoader()),
        metaData.getHomeInterfaceClass(),
        metaData.getRemoteInterfaceClass(),
        metaData.getPrimaryKeyClass(),
        false,
        false);
    else
      return new DorbevelEJBMetaData(metaData,
                                     0,
                                     getBeanDescriptor().__poolCount);
  }
}
