/*
 * Remote view of a database-backed entity. It forwards the _X variants to the standard EJBObject
 * methods and builds handles that fit the active protocol.
 */
package com.dorbevel.server.ejb;

import com.oracle.iiop.server.IIOPUtil;

import java.rmi.RemoteException;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.RemoveException;

public abstract class RemoteDBEntityEJBObject extends DBEntityEJBObject
  implements EJBObject
{
  public RemoteDBEntityEJBObject ()
  {

  }

  public RemoteDBEntityEJBObject (DorbevelEntityContext ctx, boolean open)
  {
    super (ctx, open, true);
  }

  public AbstractEJBHome getEJBHome_X ()
  {
    return getMyHome();
  }

  public EJBHome getEJBHome ()
    throws RemoteException
  {
    return (EJBHome) getEJBHome_X();
  }

  public Handle getHandle ()
    throws RemoteException
  {
    // Under IIOP an IIOP handle is returned. Otherwise an EntityHandle carries the primary key,
    // the home's binding path and this object.
    if (IIOPUtil.iiop())
      return getIIOPHandle();

    EntityHandle eh = new EntityHandle (this);
    eh.key = getPrimaryKey();
    eh.homePath = getMyHome().getBindingPath();
    eh.object = this;
    return eh;
  }

  public Object getPrimaryKey_X ()
    throws RemoteException
  {
    return getPrimaryKey();
  }

  public boolean isIdentical_Y(AbstractEJBObject ejb)
  {
    // Any exception, including a ClassCastException when ejb is not an EJBObject, makes the result
    // false instead of propagating.
    try
    {
      return isIdentical( (EJBObject)ejb );
    }
    catch (Exception e)
    {
      return false;
    }
  }
  
  public void remove_X () throws RemoveException, RemoteException
  {
    remove();
  }
}
