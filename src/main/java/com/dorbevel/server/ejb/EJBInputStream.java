/*
 * Reads serialized EJB state and swaps placeholder holder objects for live references as each
 * object is read. resolveObject turns entity, session and home handles, naming-context holders and
 * named singletons into objects found through JNDI. The naming context comes from the home's
 * application, or from setContext, or is created on first need. readSession rebuilds a stateful
 * session from a fixed sequence of values and either reuses a matching local wrapper or builds a
 * new one. sessionContext is set only while a session's attributes and bean are read, so nested
 * holders can refer to that session.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.io.ClassLoaderObjectInputStream;
import com.dorbevel.reflect.Proxy;
import com.dorbevel.security.User;
import com.dorbevel.server.OC4JServer;
import com.dorbevel.server.http.HttpApplication;
import com.dorbevel.server.rmi.SingletonHolder;
import com.dorbevel.util.ClassUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.ejb.HomeHandle;
import javax.ejb.SessionBean;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class EJBInputStream
  extends ClassLoaderObjectInputStream
{
  /**
   * Null when built from a bare class loader; the UserTransaction and contextObject branches then
   * use the initial context instead.
   */
  protected AbstractEJBHome home;
  protected Context context;
  /**
   * Non-null only while readSession reads a session's attributes and bean; the sessionEJBObject
   * and sessionContext singletons resolve through it.
   */
  public StatefulSessionContext sessionContext;
  private HttpApplication httpApp;

  public EJBInputStream (InputStream in, AbstractEJBHome home) throws IOException
  {
    // With a home, its class loader is used so that the application's bean classes resolve;
    // otherwise the thread's context loader is used.
    super(in, home == null ? Thread.currentThread().getContextClassLoader() : home.getClass().getClassLoader());
    this.home = home;
    this.context = (home == null ? null :
      home.container.getApplication().getContext());
    // Without this, ObjectInputStream never calls resolveObject and the holder objects would reach
    // callers unchanged.
    enableResolveObject(true);
  }

  public EJBInputStream (InputStream in, ClassLoader loader) throws IOException
  {
    super(in, loader);
    enableResolveObject(true);
  }

  public boolean getAllowLocalsTransfer()
  {
    return true;
  }

  /**
   * Called for each object read from the stream. Objects and singleton names that match no branch
   * are returned as they are, and a NamingException becomes an IOException that keeps only its
   * message.
   */
  public Object resolveObject (Object object) throws IOException
  {
    try
    {
      if (object instanceof EntityBeanReferenceHolder)
      {
        EntityBeanReferenceHolder holder = (EntityBeanReferenceHolder)object;
        // An entity reference is rebuilt from the home's JNDI path and the primary key.
        return EntityHandle.getEJBObject(holder.homePath, holder.primaryKey, this.getInitialContext());
      }
      else if (object instanceof SessionBeanReferenceHolder)
      {
        SessionBeanReferenceHolder holder = (SessionBeanReferenceHolder)object;
        // The local lookup always runs; when the holder carries a remote environment, the session
        // is fetched from the home found there instead.
        SessionContainer shome = (SessionContainer)this.getInitialContext().lookup(holder.path);
        if (holder.remoteEnvironment != null)
        {
          InitialContext ictx = new InitialContext(holder.remoteEnvironment);
          SessionContainer dummyHome = (SessionContainer)ictx.lookup(holder.path);
          if (dummyHome instanceof Proxy)
            return dummyHome.getRemoteSession(holder.id, holder.checksum);
          else
            return dummyHome.getSession(holder.id, holder.checksum);
        }
        return shome.getSession(holder.id, holder.checksum);
      }
      else if (object instanceof HomeHandle)
      {
        return ((HomeHandle)object).getEJBHome();
      }
      else if (object instanceof LocalContextHolder)
      {
        return this.getLocalContext();
      }
      else if (object instanceof InitialContextHolder)
      {
        // shared initial context, created lazily on first use
        if (InitialContextHolder.initialContext == null)
        {
          InitialContextHolder.initialContext = new InitialContext();
        }
        return InitialContextHolder.initialContext;
      }
      else if (object instanceof SingletonHolder)
      {
        String name = ((SingletonHolder)object).getName();
        if ("UserTransaction".equals(name))
        {
          // With a home, the server's transaction manager is returned; without one, the standard
          // java:comp lookup is used.
          if (home != null)
            return home.container.getApplication().getServer().getTransactionManager();
          else
            return this.getInitialContext().lookup("java:comp/UserTransaction");
        }
        else if ("sessionEJBObject".equals(name))
        {
          // Outside readSession this is null, because sessionContext is cleared after each read.
          if (sessionContext == null)
            return null;
          else
            return sessionContext.remoteWrapper;
        }
        else if ("sessionContext".equals(name))
        {
          return sessionContext;
        }
        else if (name.startsWith("session:"))
        {
          // Example: "session:ejb/Foo" becomes the lookup name "ejb/Foo", while
          // "session:local:ejb/Foo" sets local and is refused; the 6 is the length of "local:".
          name = name.substring("session:".length());
          boolean local = name.startsWith("local:");
          if (local)
            name = name.substring(6);
          if (local)
            throw new IOException("Local stateless session reference cannot be de-serialized in location:" + name);
          Object lookup = this.getInitialContext().lookup(name);
          if (lookup instanceof StatelessSessionEJBHome)
            return ((StatelessSessionEJBHome)lookup).getSingletonInstance();
          else
          {
            try
            {
              // Homes of other types get their no-argument create method called by reflection, and
              // any failure is wrapped with its cause.
              return lookup.getClass().getMethod("create", ClassUtils.CLASS_NOARGS).invoke(lookup);
            }
            catch (Throwable t)
            {
              throw new IOException("Error resolving stateless session: "+name, t);
            }
          }
        }
        else if (name.startsWith("contextObject:"))
        {
          String location = name.substring("contextObject:".length());
          Context context;
          // The application's context is preferred whenever a home with a container is present.
          if (home != null && home.container != null)
            context = home.container.getApplication().getContext();
          else
            context = this.getInitialContext();
          return context.lookup(location);
        }
      }
    }
    catch (NamingException e)
    {
      throw new IOException("NamingException: " +e.getMessage());
    }
    return object;
  }

  public Context getLocalContext()
  {
    // Needs a home; a stream built from a class loader alone has none.
    return home.getEnvironmentContext();
  }

  public Context getInitialContext() throws NamingException
  {
    // Created once and reused; setContext can replace it at any time.
    if (context == null)
    {
      context = new InitialContext();
    }
    return context;
  }

  public void readSession(StatefulSessionEJBHome home, long id, long checksum)
  throws IOException, ClassNotFoundException, Exception
  {
    // Restores with restoreSessions false, so a new session counts against the instance limit and
    // is activated.
    this.readSession(home, id, checksum, false);
  }

  /**
   * The stream must hold, in order, a UTF user name, the creation and last-access times, then the
   * attribute Hashtable and the SessionBean, matching what the writer produced.
   */
  public void readSession(StatefulSessionEJBHome home, long id, long checksum, boolean restoreSessions)
    throws IOException, ClassNotFoundException, Exception
  {
    String username = readUTF();
    User user = home.getApplication().getUserManager().getUser(username);

    StatefulSessionEJBObject wrapper = home.getEJBObject(id);
    boolean wrapperFound = false;
    StatefulSessionContext context = null;

    // An existing wrapper is reused only when both the id and the checksum match; any mismatch
    // builds a fresh wrapper.
    if (wrapper != null && wrapper.checksum == checksum)
    {
      wrapperFound = true;
      long startTime = System.currentTimeMillis();

      // Waits for a running call on the wrapper to end, giving up with a RuntimeException after
      // about 60 seconds.
      while (wrapper.isInCall())
      {
        if (((System.currentTimeMillis() - startTime) / 1000) > 60)
        {
          throw new RuntimeException(
            "Cannot proceed with readSession because the object is being used");
        }
      }

      context = wrapper.context;
    }

    boolean maxInstancesIncremented = false;

    if (!wrapperFound)
    {
      // Only new, non-restored sessions are checked against the limit; the flag lets the catch
      // block undo that count on failure.
      if (!restoreSessions)
      {
        home.checkMaxInstancesCount();
        maxInstancesIncremented = true;
      }

      context = new StatefulSessionContext();
      context.remoteHome = home;
      wrapper = home.getWrapperInstance(context, id, checksum, user);
    }

    try
    {
      synchronized (wrapper)
      {
        if (OC4JServer.ejbClusterDebug)
        {
          System.out.println("EJBInputStream reading wrapper="+wrapper.getClass().getName());
        }
        wrapper.creationTime = readLong();
        wrapper.lastAccessedTime = readLong();

        if (wrapperFound)
        {
          wrapper.context = context;
          wrapper.user = user;
        }
        if (restoreSessions && !wrapperFound)
        {
          //*** Session is not present locally while restoring: do not read
          //*** the bean now, it is only marked as passivated below.
        }
        else
        {
          try
          {
            // Set before reading so nested holders resolve to this session, and cleared in finally
            // even when reading fails.
            sessionContext = context;
            context.attributes = (Hashtable)readObject();
            context.object = (SessionBean)readObject();
          }
          finally
          {
            sessionContext = null;
          }
          wrapper.setObject(context.object);
        }

        // A new wrapper is either activated or marked passivated, then registered once with
        // addToInstances.
        if (!wrapperFound)
        {
          if (!restoreSessions)
          {
            context.object.ejbActivate();
          }
          else
          {
            //*** Set the passivated status.
            wrapper.passivated = true;
          }
          wrapper.addToInstances();
        }
      }
    }
    catch (Exception e)
    {
      // On any failure the active-instance count is decremented under the pool lock if it was
      // raised here, then the error is logged and rethrown.
      if (maxInstancesIncremented && !wrapperFound)
      {
        // undo the increment done by checkMaxInstancesCount()
        synchronized (home.getBeanDescriptor().__poolLock)
        {
          home.getBeanDescriptor().__activeInstancesCount--;
        }
      }
      home.log("readSession() removing bean due to error:" + e.getMessage(), e);
      throw e;
    }

    // Applies only to a wrapper that was found locally and reports itself passivated.
    if (!restoreSessions && wrapperFound && wrapper.isPassivated())
    {
      wrapper.passivateBean(false, false);
    }
  }

  public void setContext (Context c)
  {
    context = c;
  }

  /**
   * Stored for callers only; nothing in this class reads it.
   */
  public void setHttpApplication (HttpApplication httpApp)
  {
    this.httpApp = httpApp;
  }

  public HttpApplication getHttpApplication()
  {
    return httpApp;
  }
}
