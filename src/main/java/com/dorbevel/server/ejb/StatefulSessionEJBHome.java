package com.dorbevel.server.ejb;

import com.dorbevel.security.User;
import com.dorbevel.server.ContextContainer;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.rmi.OrionRemoteException;

import java.io.File;
import java.net.URL;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.EJBObject;

import oracle.oc4j.admin.management.callbackinterfaces.StatefulSessionBeanCallBackIf;
import oracle.oc4j.admin.management.mbeans.EjbBase;
import oracle.oc4j.admin.management.mbeans.StatefulSessionBean;

/**
 * Base of the homes of stateful session beans. The home keeps the live sessions by id, counts them
 * against the bean's maximum, removes those idle longer than sessionTimeout, and knows the
 * directory passivated sessions are written to.
 */
public abstract class StatefulSessionEJBHome
  extends AbstractEJBHome
  implements SessionContainer, StatefulSessionBeanCallBackIf
{
  /**
   * The live sessions, by id (a Long).
   */
  public Map instances = new Hashtable();

  /**
   * The file (without .ser) the sessions are stored in when the application stops; null stores
   * none.
   */
  public String storeFile;

  /**
   * How the sessions are replicated in a cluster: 0 not at all, 3 at the end of each call.
   */
  public int replicationType;

  /**
   * Milliseconds a session may stay unused before it is removed; 0 or less keeps it for ever.
   */
  public long sessionTimeout = 30 * 60 * 1000L;

  private long currentID;

  public StatefulSessionEJBHome()
  {
    cacheCheckInterval = 30000L;
  }

  /**
   * Makes a wrapper for a new session of this home; the generated home makes its own wrapper
   * class.
   */
  public abstract AbstractEJBObject newCreate( AbstractEJBContext context, User user );

  public synchronized long getNextID()
  {
    return currentID++;
  }

  public synchronized long getCurrentID()
  {
    return currentID;
  }

  public synchronized void setCurrentID( long currentID )
  {
    this.currentID = currentID;
  }

  /**
   * A new session may only begin while fewer than the bean's max-instances are alive; a session
   * that is begun counts until it is removed.
   */
  public void checkMaxInstancesCount()
    throws RemoteException
  {
    int max = getBeanDescriptor().getMaxInstances();
    synchronized ( getBeanDescriptor().__poolLock )
    {
      if ( max <= 0 || getBeanDescriptor().__activeInstancesCount < max )
      {
        getBeanDescriptor().__activeInstancesCount++;
        return;
      }
    }

    // the limit is reached: sessions that have timed out make room first
    cleanUpMaintenance();

    synchronized ( getBeanDescriptor().__poolLock )
    {
      if ( getBeanDescriptor().__activeInstancesCount >= max )
        throw new OrionRemoteException( "Maximum number of instances (" + max + ") reached for " + bindingPath );
      getBeanDescriptor().__activeInstancesCount++;
    }
  }

  /**
   * A wrapper for a session that already has an id and checksum, as read back from a stored or
   * replicated session.
   */
  public StatefulSessionEJBObject getWrapperInstance( StatefulSessionContext context, long id, long checksum, User user )
  {
    if ( isRemote )
    {
      context.remoteHome = this;
      context.localHome = null;
    }
    else
    {
      context.localHome = this;
      context.remoteHome = null;
    }

    StatefulSessionEJBObject wrapper = (StatefulSessionEJBObject) newCreate( context, user );
    wrapper.id = id;
    wrapper.checksum = checksum;
    return wrapper;
  }

  public void addInstance( StatefulSessionEJBObject session )
  {
    instances.put( new Long( session.id ), session );
  }

  /**
   * The session leaves the home and frees its place under the instance limit.
   */
  public void removeInstance( StatefulSessionEJBObject session )
  {
    if ( instances.get( new Long( session.id ) ) != session )
      return;

    instances.remove( new Long( session.id ) );
    synchronized ( getBeanDescriptor().__poolLock )
    {
      if ( getBeanDescriptor().__activeInstancesCount > 0 )
        getBeanDescriptor().__activeInstancesCount--;
    }
  }

  public StatefulSessionEJBObject getEJBObject( long id )
  {
    return (StatefulSessionEJBObject) instances.get( new Long( id ) );
  }

  /**
   * A copy of the live sessions by id, to go through while sessions come and go.
   */
  public Map getInstances()
  {
    synchronized ( instances )
    {
      return new HashMap( instances );
    }
  }

  public Object getSession( long id, long checksum )
    throws RemoteException
  {
    StatefulSessionEJBObject session = getEJBObject( id );
    if ( session == null || session.checksum != checksum || session.invalidated )
      throw new NoSuchObjectException( "No session " + id + " at " + bindingPath + ", it may have timed out or been removed" );
    return session;
  }

  public EJBObject getRemoteSession( long id, long checksum )
    throws RemoteException
  {
    StatefulSessionEJBObject session = (StatefulSessionEJBObject) getSession( id, checksum );
    EJBObject remote = session.__getRemoteObject();
    if ( remote == null )
      throw new OrionRemoteException( "Session " + id + " at " + bindingPath + " has no remote view" );
    return remote;
  }

  /**
   * Drops every session without storing it (ejbRemove is not called), as when the server may not
   * passivate sessions on shutdown.
   */
  public void invalidateSessions()
  {
    for ( Iterator i = getInstances().values().iterator(); i.hasNext(); )
      ( (StatefulSessionEJBObject) i.next() ).__invalidate();
  }

  /**
   * Removes the sessions that were not used for sessionTimeout: an active one through ejbRemove,
   * a passivated one without it. Sessions in a call or transaction are left alone.
   */
  public void cleanUpMaintenance()
  {
    if ( sessionTimeout <= 0 )
      return;

    long now = StatefulSessionEJBObject.getCurrentTime();
    ThreadState state = ThreadState.getCurrentState();
    ContextContainer previous = state.contextContainer;

    try
    {
      state.contextContainer = this;
      for ( Iterator i = getInstances().values().iterator(); i.hasNext(); )
      {
        StatefulSessionEJBObject session = (StatefulSessionEJBObject) i.next();
        if ( session.invalidated || session.isInCall() || now - session.lastAccessedTime < sessionTimeout )
          continue;

        try
        {
          if ( session.isPassivated() )
            session.__invalidate();
          else
            session.remove_X();
        }
        catch ( Throwable t )
        {
          session.__invalidate();
          log( "Error removing timed out session " + session, t );
        }
      }
    }
    finally
    {
      state.contextContainer = previous;
    }
  }

  public void removeUnusedCache( boolean all )
  {
    cleanUpMaintenance();
  }

  /**
   * Timed out sessions are looked for every 30 seconds, or at the session timeout when that is
   * shorter.
   */
  public void setCacheCheckInterval()
  {
    cacheCheckInterval = sessionTimeout > 0 && sessionTimeout < 30000L ? sessionTimeout : 30000L;
  }

  /**
   * Where passivated sessions of this home are written: below the application's persistence
   * directory, or the temporary directory when it has none. Null when create is false and the
   * directory does not exist.
   */
  public File getPassivationDirectory( boolean create )
  {
    URL persistence = container == null || container.getConfig() == null ? null : container.getConfig().getPersistenceURL();
    String name = ( storeFile != null ? storeFile : String.valueOf( bindingPath ) ).replaceAll( "[^A-Za-z0-9._-]", "_" );
    File directory = persistence != null
      ? new File( new File( persistence.getFile(), "passivated" ), name )
      : new File( new File( new File( System.getProperty( "java.io.tmpdir" ), "ejb-passivation" ),
                            String.valueOf( appName ).replaceAll( "[^A-Za-z0-9._-]", "_" ) ), name );

    if ( directory.isDirectory() )
      return directory;
    if ( create && directory.mkdirs() )
      return directory;
    return null;
  }

  public EjbBase getMBean( String appName, String ejbModuleName, String name )
  {
    return new StatefulSessionBean( this, appName, ejbModuleName, name );
  }
}
