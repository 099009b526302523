/*
 * Swaps in-process EJB objects for serializable placeholders while writing, the counterpart of the
 * internal input stream. A session context becomes a sessionContext singleton holder, and entity
 * and stateful session local objects become their local reference. A stateless session local
 * object becomes a session:local:-prefixed singleton holder, and a local home becomes a holder
 * with its binding path. Anything else is delegated to EJBOutputStream's static replacement.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.server.rmi.SingletonHolder;

import java.io.IOException;
import java.io.OutputStream;

import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.SessionContext;

public class EJBInternalOutputStream extends EJBOutputStream
{
  public EJBInternalOutputStream (OutputStream out)
    throws IOException
  {
    super (out);
    enableReplaceObject (true);
  }

  protected Object replaceObject (Object local)
    throws IOException
  {
    // The inherited sessionContext is passed through so the static method can be shared with other
    // callers.
    return replaceEJBObject (local, sessionContext);
  }


  public static Object replaceEJBObject (Object local, StatefulSessionContext sessionContext)
    throws IOException
  {
    if (local instanceof SessionContext)
    {
      return new SingletonHolder ("sessionContext");
    }

    if (local instanceof EJBLocalObject)
    {
      if (local instanceof EntityEJBObject)
      {
        // An entity object that is not a LocalEntityEJBObject is cast to LocalDBEntityEJBObject.
        return  (local instanceof LocalEntityEJBObject)
               ? ((LocalEntityEJBObject)local).getLocalReference()
               : ((LocalDBEntityEJBObject)local).getLocalReference();
      }

      if (local instanceof LocalStatefulSessionEJBObject)
      {
        return ((LocalStatefulSessionEJBObject)local).getLocalReference();
      }

      if (local instanceof LocalStatelessSessionEJBObject)
      {
        return new SingletonHolder ("session:local:" + ((LocalStatelessSessionEJBObject)local).getLocalReference());
      }

      // Other local objects are written as themselves.
      return local;
    }

    if (local instanceof EJBLocalHome)
    {
      LocalEJBHomeReferenceHolder returnValue = new LocalEJBHomeReferenceHolder();

      // Every local home is cast to AbstractEJBHome to read its binding path.
      returnValue.homePath = ((AbstractEJBHome)local).getBindingPath();

      return returnValue;
    }

    return EJBOutputStream.replaceEJBObject (local, sessionContext);
  }

}
