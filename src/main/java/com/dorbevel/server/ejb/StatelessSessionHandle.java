/*
 * A serializable handle that recovers a stateless session object from a JNDI binding path. The
 * live object is transient, so after deserialization getEJBObject finds it null. It then looks up
 * the home at bindingPath, calls its no-argument create by reflection and caches the result. Each
 * naming or reflection failure becomes an OrionRemoteException.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.server.rmi.OrionRemoteException;
import com.dorbevel.util.ClassUtils;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

public class StatelessSessionHandle
  implements Handle, Serializable
{
  protected String bindingPath;
  /**
   * Not serialized, so a handle read back from a stream starts with null here and rebuilds the
   * object on first use.
   */
  private transient EJBObject object;

  private boolean local;

  public StatelessSessionHandle(String bindingPath, EJBObject object,
                                boolean isLocal)
  {
    this.bindingPath = bindingPath;
    this.object = object;
    this.local = isLocal;
  }

  public EJBObject getEJBObject()
    throws RemoteException
  {
    if(object != null)
    {
      return object;
    }
    else
    {
      try
      {
        EJBHome home =
          (EJBHome)(new InitialContext()).lookup(bindingPath);
        // getMethod finds only a public create that takes no arguments; anything else ends in
        // NoSuchMethodException below.
        Method m = home.getClass().getMethod("create",
                                             ClassUtils.CLASS_NOARGS);
        object = (EJBObject)m.invoke(home);
        return object;
      }
      catch(NameNotFoundException e)
      {
        throw new OrionRemoteException("The EJBHome could not be found at location '"+bindingPath+"'");
      }
      catch(NamingException e)
      {
        RemoteException re = new OrionRemoteException("Error looking up EJBHome at location '"+bindingPath+"'",e);
	throw re;
      }
      catch(ClassCastException e)
      {
        throw new OrionRemoteException("Invalid JNDI path");
      }
      catch(NoSuchMethodException e)
      {
        throw new OrionRemoteException("Invalid stateless EJBHome, no valid create method");
      }
      catch(IllegalAccessException e)
      {
        throw new OrionRemoteException("Invalid stateless EJBHome, no valid create method");
      }
      catch(InvocationTargetException e)
      {
        // The exception thrown inside create is unwrapped so callers see the bean's own failure as
        // message and cause.
        RemoteException re =
          new OrionRemoteException("Error creating stateless instance: "+e.getTargetException(),e.getTargetException());
        throw re;
      }
    }
  }

  public String toString()
  {
    return "[Stateless Session handle "+bindingPath+"]";
  }

  public boolean isLocal()
  {
    return this.local;
  } 
  
}
