/*
 * Keeps an HTTP session in step with the rest of the cluster by sending each local change through
 * the ClusteredHttpService manager: attribute binds and removals, the inactivity timeout, the user
 * and the last access time. A session marked as a replicant waits out the failover delay on its
 * first attribute read and is then treated as the owner. Attribute values can arrive as
 * header-prefixed serialized bytes or as stateful bean references; getAttribute turns them back
 * into live objects on first read and stores the result. beginRequest and endRequest record
 * whether a request read or changed the session, which decides if a separate access-time message
 * is needed.
 */
package com.dorbevel.server.http;

import com.dorbevel.security.User;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.cluster.ClusterListener;
import com.dorbevel.server.ejb.EJBInputStream;
import com.dorbevel.util.ByteString;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.rmi.Remote;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.naming.NamingException;
import javax.servlet.http.HttpSessionActivationListener;
import javax.servlet.http.HttpSessionEvent;

public class ClusteredHttpSession extends DorbevelHttpSession
{
  public static final long serialVersionUID = 5676799332747648089L;

  /**
   * Transient, so after deserialization readObject restores it from the stream, or the package
   * read path passes it to the constructor.
   */
  protected transient ClusteredHttpService manager;

  /**
   * Set after the first timeout grants a grace period; cleared when a newer access time arrives.
   * writeObject and readObject persist it.
   */
  private boolean warned;

  /**
   * Per-request flags, set during a request and both cleared by endRequest.
   */
  private boolean wasSessionAccessed = false;
  private boolean wasSessionModified = false;

  private boolean replicant = false;

  /**
   * Used by the static read method; the remaining state comes from read(in) afterwards.
   */
  protected ClusteredHttpSession (ClusteredHttpService manager)
  {
    this.manager = manager;
    this.application = manager.application;
  }

  public ClusteredHttpSession
    (ClusteredHttpService manager, HttpApplication application, ByteString id, byte[] idByte, int maxInactiveInterval)
  {
    super (application, id, idByte, maxInactiveInterval);

    this.manager = manager;

    if (HttpServer.DEBUG)
      debugPrint ("*** NEW ClusteredHttpSession ***");
  }


  /**
   * Set the maximum time interval, in seconds, between client requests before the servlet container may invalidate this session.
   * A changed value is announced to the cluster.
   */
  public void setMaxInactiveInterval (int timeout)
  {
    // Compared before super updates the field, so only a real change is broadcast.
    if (timeout != maxInactiveInterval)
      manager.changeSessionMaxInactiveInterval (id, timeout);
    super.setMaxInactiveInterval (timeout);
  }

  public synchronized void setAttribute (String name, Object value)
  {
    // A null value is always accepted; in a distributable application any other value must be one
    // of the listed kinds.
    if (application.distributable && value != null && !(value instanceof EJBObject)
            && !(value instanceof java.io.Serializable)
            && !(value instanceof EJBHome)
            && !(value instanceof byte[]))
      throw new IllegalArgumentException ("Only java.io.Serializable, javax.ejb.EJBObject and javax.ejb.EJBHome instances can be bound to a session in a distributable web-application");

    super.setAttribute (name, value);

    // The cluster send runs at ClusterListener.PRIORITY, and the finally block restores the
    // caller's priority even if the send throws.
    int oldPriority = Thread.currentThread().getPriority();
    try {

      Thread.currentThread().setPriority (ClusterListener.PRIORITY);

      // Serializable values, byte arrays and EJB objects are sent by value. Other Remote objects
      // only announce the name.
      if (value instanceof java.io.Serializable ||
              value instanceof byte[] ||
              value instanceof EJBObject)
        manager.sendSessionValueUpdate (id, name, value);
      else if (value instanceof Remote)
        manager.updateSessionRMIValue (id, name);

    } finally {
      // Setting this even on failure makes endRequest skip the separate access-time announcement.
      wasSessionModified = true;
      Thread.currentThread().setPriority (oldPriority);
    }
    Thread.currentThread ().yield ();

  }

  public void removeAttribute (String name)
  {
    // With no values map there is nothing to remove, so nothing is sent and the request is not
    // counted as a modification.
    if (this.values == null)
      return;

    synchronized (this)
    {
      super.removeAttribute (name);
      // A null value is how the removal is announced to other nodes.
      manager.sendSessionValueUpdate (id, name, null);
    }

    wasSessionModified = true;
  }

  protected void makeReplicant ()
  {
    replicant = true;
  }

  private boolean isReplicant ()
  {
    return replicant;
  }

  private void failOver ()
  {
    if (ClusterListener.DEBUG)
      System.out.println ("Failing over session: " + id);

    // Wait for the failover delay before taking over the session
    try { Thread.currentThread ().sleep (ClusterListener.FAILOVER_DELAY); } catch (InterruptedException e) {}
    Thread.currentThread ().yield ();

    // Cleared only after the delay, so reads that come later skip the wait.
    replicant = false;
  }

  public Object getAttribute (String name)
  {
    if (isReplicant ())
      failOver ();

    // Values can be holders or serialized bytes from the cluster; the branches below replace them
    // with live objects.
    Object ret = getValueFromMap (name);

    if (ret == null )
      return null;

    if (ret instanceof com.dorbevel.server.ejb.SessionBeanReferenceHolder) {

      try {
        // Rebind the stateful session bean instance from its home
        com.dorbevel.server.ejb.SessionBeanReferenceHolder sfsbObjInfo = (com.dorbevel.server.ejb.SessionBeanReferenceHolder) ret;
        // The home is looked up by its binding path in the application's naming context, and the
        // bean is fetched from it by id.
        com.dorbevel.server.ejb.StatefulSessionEJBHome home = (com.dorbevel.server.ejb.StatefulSessionEJBHome)
        this.application.getApplication().getContext().lookup(sfsbObjInfo.path);
        com.dorbevel.server.ejb.StatefulSessionContext context = new com.dorbevel.server.ejb.StatefulSessionContext();
        context.remoteHome = home;

        long id = sfsbObjInfo.id;
        com.dorbevel.server.ejb.StatefulSessionEJBObject sfsbObj =
        (com.dorbevel.server.ejb.StatefulSessionEJBObject) home.getInstances().get (id);

        // Storing the live bean over the holder means later reads return it directly.
        putValueSilently (name, sfsbObj);

        return sfsbObj;
      } catch (NamingException nmex)  {
        System.err.println ("Problem reconstructing StatefulSessionBean: Home cannot be found");
      }

      // On a naming failure the holder stays in the map, so the next read tries again.
      return null;
    }


    if (ret instanceof com.dorbevel.server.ejb.StatefulSessionObjectInfo) {

      try {
        // Rebind the stateful session bean instance from its home
        com.dorbevel.server.ejb.StatefulSessionObjectInfo sfsbObjInfo = (com.dorbevel.server.ejb.StatefulSessionObjectInfo) ret;
        com.dorbevel.server.ejb.StatefulSessionEJBHome home = (com.dorbevel.server.ejb.StatefulSessionEJBHome)
        this.application.getApplication().getContext().lookup(sfsbObjInfo.bindingPath);
        com.dorbevel.server.ejb.StatefulSessionContext context = new com.dorbevel.server.ejb.StatefulSessionContext();
        context.remoteHome = home;

        long id = sfsbObjInfo.id;
        com.dorbevel.server.ejb.StatefulSessionEJBObject sfsbObj =
        (com.dorbevel.server.ejb.StatefulSessionEJBObject) home.getInstances().get (id);

        putValueSilently (name, sfsbObj);

        return sfsbObj;
      } catch (NamingException nmex)  {
        System.err.println ("Problem reconstructing StatefulSessionBean: Home cannot be found");
      }

      return null;
    }


    if (ret instanceof byte []) {
      debugPrint("It was a byte[]");
      byte[] value = (byte[]) ret;

      // Only arrays that begin with SESSIONVALUE_HEADER are decoded; shorter or non-matching
      // arrays, such as plain byte[] values the application bound, are returned unchanged.
      if (value.length >= ClusteredHttpService.SESSIONVALUE_HEADER.length)
      {
        boolean fits = true;

        for (int i = 0; i < ClusteredHttpService.SESSIONVALUE_HEADER.length; i++)
          if ( value[i] != ClusteredHttpService.SESSIONVALUE_HEADER[i] )
          {
            fits = false;
            break;
          }

        debugPrint("Correct signature: " + fits);
        
        if ( fits ) {

          try {
            ClassLoader webAppLoader =  manager.application.getClassLoader();

            // The stream starts right after the header and resolves classes with the web
            // application's loader.
            EJBInputStream in = new EJBInputStream ( new ByteArrayInputStream
              (value, ClusteredHttpService.SESSIONVALUE_HEADER.length, value.length),
              webAppLoader);

            in.setHttpApplication (manager.application);
            in.setContext (manager.application.getApplication ().getContext ());

            ret = ApplicationServer.readSimpleObject (in);
            putValueToMap (name, ret);
        
            if (ret instanceof HttpSessionActivationListener)
              ((HttpSessionActivationListener) ret).sessionDidActivate (new HttpSessionEvent (this));

            // Reading again sends the decoded object through the holder checks above, so a decoded
            // bean reference is also rebound.
            return this.getAttribute(name);
          } catch (Exception x) {
            // If decoding fails, the raw byte array is returned.
            x.printStackTrace();
            application.log ("Error deserializing session value", x);
          }
        }
      }
    }

    return ret;
  }

  public String getRMIPath (String name)
  {
    // Joins the three parts with no separator.
    return this.manager.rmiRoot + this.id + name;
  }


  /**
   * Has an empty body, so the debug calls in getAttribute print nothing.
   */
  public static final void debugPrint (String msg)
  {
  }

  /**
   * writeObject.  Persists the warned flag
   */
  private void writeObject( ObjectOutputStream out ) throws IOException
  {
    try{
      // Only the warned flag is written here; an IOException propagates, and any other Throwable
      // is logged and the write goes on.
      out.writeBoolean( warned );
    }catch(IOException ex)
    {
      throw ex;
    }catch(Throwable ex)
    {
      manager.application.log ("Error writing object",ex);
    }

  }

  /**
   * readObject.  Restores the warned flag
   */
  private void readObject (ObjectInputStream in) throws IOException, ClassNotFoundException
  {
    // The manager is found through the application carried by whichever known stream type is doing
    // the reading.
    if ( manager == null && in instanceof HttpApplicationInputStream )
      manager= ((HttpApplicationInputStream) in).getApplication().clusterService;

    if ( manager == null && in instanceof EJBInputStream )
      manager= ((EJBInputStream) in).getHttpApplication().clusterService;

    // Must stay in the same order as writeObject.
    warned = in.readBoolean();
  }

  protected void read (ObjectInputStream in) throws IOException, ClassNotFoundException
  {
    super.read(in);
  }

  public void setUser (User user)
  {
    // Announce the user to the cluster only when it actually changes
    if ( this.user != user )
      manager.sendSessionUserUpdate (this.id, user.getName());

    super.setUser (user);
  }

  /**
   * Sets the user without sending a cluster update.
   */
  public void setUserSilently (User user)
  {
    super.setUser (user);
  }

  static ClusteredHttpSession read (ObjectInputStream in, ClusteredHttpService manager) throws IOException, ClassNotFoundException
  {
    ClusteredHttpSession session = new ClusteredHttpSession (manager);
    session.read (in);
    return session;
  }
  
  /**
   * Sets the request as begun
   */
  protected void beginRequest()
  {
    if (HttpApplication.DEBUG_HTTP_SESSIONS)
      System.out.println("ClusteredHttpSession.beginRequest()");
    super.beginRequest();
    wasSessionAccessed = true;
  }

  /**
   * Set the request as finished, and announce the new lastAccesedTime to the cluster
   * only if the session wasn't modified during the request.
   */
  protected void endRequest()
  {
    if (HttpApplication.DEBUG_HTTP_SESSIONS)
      System.out.println("ClusteredHttpSession.endRequest(), accessed=" + wasSessionAccessed + ", modified=" + wasSessionModified);
    super.endRequest();
    // A modified session skips this message, and a session that was never begun sends nothing.
    if (wasSessionAccessed && !wasSessionModified)
    { //announce to the cluster, unless the session was modified, because
      //setAttribute and removeAttribute do that anyway.
      manager.setSessionLastAccessedTime(this.id, this.getLastAccessedTime());
    }
    wasSessionModified = false;
    wasSessionAccessed = false;
  }

  /**
   * Sets the last accessed time, but only if the update is for a current time
   */
  protected void setLastAccessedTime (long time)
  {
    // Only later times are taken, so a stale update is ignored: with 1000 stored, an update of 900
    // changes nothing, while 1200 replaces it and resets the grace period.
    if (time > lastAccessedTime)
    {
      lastAccessedTime = time;
      warned = false;
    }
  }

  /**
   * Called when the timeout expires. On the first expiry the session is kept
   * and its last accessed time is broadcast to the cluster; it is destroyed
   * only if it expires again without being accessed.
   */
  protected boolean shouldDestroyOnTimeOut ()
  {
    // Example: on the first expiry warned is false, so the access time is broadcast and the
    // session kept; if no newer access clears warned before the next expiry, it returns true and
    // the session is destroyed.
    if (!warned){
        application.clusterService.setSessionLastAccessedTime(id, lastAccessedTime);
        warned=true;
        return false;
    }else
      return true;
  }

}
