/*
 * Resolves a ResourceFinder lazily over RMI-IIOP: lookup fetches the object bound under the given
 * name from the context passed to the constructor and narrows it with PortableRemoteObject rather
 * than casting. Any failure is printed and rethrown as an OrionRemoteException that carries the
 * cause.
 */
package com.oracle.iiop.server;

import com.dorbevel.server.administration.LazyResourceFinder;
import com.dorbevel.server.administration.ResourceFinder;
import com.dorbevel.server.rmi.OrionRemoteException;

import java.rmi.RemoteException;

import javax.naming.Context;
import javax.rmi.PortableRemoteObject;

public class IIOPLazyResourceFinder extends LazyResourceFinder
{
    public IIOPLazyResourceFinder(Context context, String name)
        {
            super(context, name);
        }

    protected void lookup()
        throws RemoteException
        {
            try {
                Object obj = context.lookup(name);
                finder = (ResourceFinder) PortableRemoteObject.narrow(obj,
                        resourceFinderClass==null?(resourceFinderClass = classForName("com.dorbevel.server.administration.ResourceFinder")):resourceFinderClass);
            }
            catch(Throwable e)
            {
                e.printStackTrace();
                throw new OrionRemoteException(e.getMessage(), e);
            }
        }

  /**
   * ResourceFinder class object, loaded on the first lookup and reused afterward; classForName
   * turns a missing class into NoClassDefFoundError.
   */
  static Class resourceFinderClass;

  static Class classForName(String s)
  {
    Class cls = null;
    try
    {
      cls = Class.forName(s);
    }
    catch(ClassNotFoundException ex)
    {
      throw new NoClassDefFoundError(ex.getMessage());
    }
    return cls;
  }
}
