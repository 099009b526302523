/*
 * Remote view of an entity that forwards the _X variants to the standard EJBObject methods.
 * getHandle has no protocol branch and always builds an EntityHandle holding the primary key, the
 * home binding path and this object.
 */
package com.dorbevel.server.ejb;

import java.rmi.RemoteException;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.RemoveException;

public abstract class RemoteEntityEJBObject
  extends EntityEJBObject
  implements EJBObject
{
  public RemoteEntityEJBObject (DorbevelEntityContext ctx, boolean open)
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
    // Any exception from the cast or the comparison makes the two objects count as not identical.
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
