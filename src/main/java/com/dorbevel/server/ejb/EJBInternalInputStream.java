/*
 * Rebuilds in-process EJB references while deserializing. Each placeholder written by the output
 * side is swapped back for a live local object: entity, stateful-session and home reference
 * holders, plus singleton holders named with the session:local: prefix. Each lookup goes from the
 * initial context, which must be an ApplicationContext, through the container's getHome binding to
 * the home instance. Objects of any other kind go to the superclass's resolveObject. Failures
 * reach the caller as IOException carrying the cause's message.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.server.Application;
import com.dorbevel.server.ApplicationContext;
import com.dorbevel.server.rmi.SingletonHolder;

import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;

import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.naming.Context;
import javax.naming.NamingException;

public class EJBInternalInputStream extends EJBInputStream
{
  public EJBInternalInputStream (InputStream in, AbstractEJBHome home)
    throws IOException
  {
    // With no home, classes are loaded through the calling thread's context class loader;
    // otherwise through the loader that loaded the home's class.
    super (in, home == null ? Thread.currentThread().getContextClassLoader() : home.getClass().getClassLoader());
    this.home = home;
    this.context = home == null ? null : home.container.getApplication().getContext();
    // ObjectInputStream only calls resolveObject once this is enabled, so without it no holder
    // would be turned back into a live object.
    enableResolveObject (true);
  }


  public EJBInternalInputStream (InputStream in, ClassLoader l)
    throws IOException
  {
    super (in,l);
    enableResolveObject (true);
  }


  public Object resolveObject (Object local)
    throws IOException
  {
    try
    {
      if (local instanceof LocalEntityBeanReferenceHolder)
      {
        LocalEntityBeanReferenceHolder locator = (LocalEntityBeanReferenceHolder)local;

        // we need an IOException, but preserve the message (important)
        try
        {
          return getLocalEntityEJBObject (locator.homePath,
                                          locator.primaryKey,
                                          getInitialContext()
                                         );
        }
        catch (Exception jme)
        {
          throw new IOException ("Unable to locate related Entity EJBLocalObject: " + jme.getMessage());
        }
      }

      if (local instanceof LocalSessionBeanReferenceHolder)
      {
        LocalSessionBeanReferenceHolder locator = (LocalSessionBeanReferenceHolder)local;

        if (!(getInitialContext() instanceof ApplicationContext))
          throw new IOException ("Not in an application scope, unable to resolve local session reference");

        try
        {
          // The path recorded in the holder names the home binding inside the current
          // application's EJB container.
          DelayedHomeBinding binding = ((ApplicationContext)getInitialContext()).getApplication().getEJBContainer().getHome (locator.path, true);
          StatefulSessionEJBHome home = (StatefulSessionEJBHome)(binding == null ? null : binding.getInstance());

          if (home == null)
            throw new IOException ("Unable to find session home '" + locator.path + "'");

          StatefulSessionEJBObject ssobject = home.getEJBObject (locator.id);

          // The id and the checksum must both match; an object found by id whose checksum differs
          // is treated as not found.
          if (ssobject == null || ssobject.checksum != locator.checksum)
            throw new IOException ("Unable to find session object " + locator.id +
                                   " for location '" + locator.path + "'");

          return (EJBLocalObject) ssobject;
        }
        catch (InstantiationException ie)
        {
          throw new IOException ("Unable to instantiate related EJB: " + ie.getMessage());
        }
      }


      if (local instanceof LocalEJBHomeReferenceHolder)
      {
        LocalEJBHomeReferenceHolder locator = (LocalEJBHomeReferenceHolder)local;

        if (! (getInitialContext() instanceof ApplicationContext))
          throw new RemoteException ("Not in an application scope, unable to resolve local EJBHome reference");

        try
        {
          DelayedHomeBinding binding = ((ApplicationContext)getInitialContext()).getApplication().getEJBContainer().getHome (locator.homePath, true);
          EJBLocalHome home = (EJBLocalHome)(binding == null ? null : binding.getInstance());

          if (home == null)
            throw new IOException ("Unable to find EJBLocalHome '" + locator.homePath + "'");

          return (EJBLocalHome)home;
        }
        catch (InstantiationException ie)
        {
          throw new IOException ("Unable to instantiate related EJBHome: " + ie.getMessage());
        }
      }

      if (local instanceof SingletonHolder)
      {
        // Only singleton holders with the session:local: prefix are handled here; others, such as
        // one named sessionContext, fall through to the superclass.
        if (((SingletonHolder)local).getName().startsWith ("session:local:"))
        {

          String path = ((SingletonHolder)local).getName();
          // For example, a name of session:local:orders leaves the path orders for the home
          // lookup.
          path = path.substring ("session:local:".length());

          if (!(getInitialContext() instanceof ApplicationContext))
            throw new IOException ("Not in an application scope, unable to resolve local session reference");

          try
          {
            DelayedHomeBinding binding = ((ApplicationContext)getInitialContext()).getApplication().getEJBContainer().getHome (path, true);
            StatelessSessionEJBHome home = (StatelessSessionEJBHome)(binding == null ? null : binding.getInstance());

            if (home == null)
              throw new IOException ("Unable to find session home '" + path + "'");

            // A stateless session resolves to the home's single shared instance rather than to a
            // per-reference object.
            return home.getSingletonInstance();

          }
          catch (InstantiationException ie)
          {
            throw new IOException ("Unable to instantiate related EJB: " + ie.getMessage());
          }
        }

      }

      return super.resolveObject (local);
    }
    catch (NamingException ne)
    {
      // Naming failures from getInitialContext in any of the branches above end up here.
      throw new IOException ("NamingException: " + ne.getMessage());
    }
  }


  /**
   * Looks up the entity home bound at path in the context's application and returns its lazy
   * instance for primaryKey. A context that is not an ApplicationContext, a missing binding, or
   * any other failure, checked or not, becomes a plain Exception that keeps the message.
   */
  public EJBLocalObject getLocalEntityEJBObject (String path, Object primaryKey, Context context)
    throws Exception
  {
    Application app;

    if (path == null) throw new NullPointerException ("homePath was null");

    try
    {
      app = ((ApplicationContext)context).getApplication();
    }
    catch (ClassCastException e)
    {
      e.printStackTrace();
      throw new Exception ("Not in an application context, unable to find entity '" + path + "'" + " " + e.getMessage());
    }

    try
    {
      DelayedHomeBinding binding = app.getEJBContainer().getHome (path, true);

      if (binding == null)
        throw new Exception ("Unable to find entity '" + path + "' inside application '" + app.getName() + "'");

      // The bound instance is cast to EntityEJBHome; a home of another type fails with
      // ClassCastException, which the catch below rewraps.
      return (EJBLocalObject)((EntityEJBHome)binding.getInstance()).getLazyInstance (primaryKey);
    }
    catch (Throwable t)
    {
      throw new Exception (t.getMessage());
    }

  }

}
