package com.dorbevel.server.ejb;

import com.dorbevel.security.User;
import com.dorbevel.server.ContextContainer;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.http.HttpDateFormat;
import com.dorbevel.server.rmi.OrionRemoteException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.NotSerializableException;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.util.Hashtable;

import javax.ejb.EJBException;
import javax.ejb.EJBObject;
import javax.ejb.NoSuchObjectLocalException;
import javax.ejb.RemoveException;
import javax.ejb.SessionBean;
import javax.ejb.SessionSynchronization;
import javax.transaction.xa.XAException;

/**
 * Base of the wrappers of stateful session beans: one wrapper per session, holding the session's
 * context and bean instance. A session is known to its home by id; the checksum, random, makes
 * handles and references to it hard to forge. An idle session may be passivated: its state goes to
 * a file in the home's passivation directory and is read back on the next call.
 */
public abstract class StatefulSessionEJBObject
  extends AbstractEJBObject
{
  public StatefulSessionContext context;
  public long id;
  public long checksum;
  public User user;
  public long creationTime;
  public long lastAccessedTime;

  /**
   * Set once the session was removed (or handed to another server); the wrapper is dead then.
   */
  public boolean invalidated;
  public boolean passivated;

  /**
   * Whether the session may be written out; when not, it is removed where it would be passivated.
   */
  public boolean allowPassivate = true;

  /**
   * Set when the session's state was sent to another server of the cluster.
   */
  public boolean migrated;

  public StatefulSessionEJBObject( StatefulSessionContext context, User user, boolean isRemote )
  {
    this( context, 0, 0, user, isRemote );
    id = getSessionHome().getNextID();
    while ( checksum == 0 )
      checksum = EJBUtils.getRandomLong();
  }

  public StatefulSessionEJBObject( StatefulSessionContext context, long id, long checksum, User user, boolean isRemote )
  {
    this.context = context;
    this.id = id;
    this.checksum = checksum;
    this.user = user;
    this.isRemote = isRemote;
    beanType = BEANTYPE_SESSION;

    AbstractEJBHome home = isRemote ? context.remoteHome : context.localHome;
    setMyHome( home != null ? home : ( context.remoteHome != null ? context.remoteHome : context.localHome ) );

    if ( isRemote )
      context.remoteWrapper = this;
    else
      context.localWrapper = this;

    creationTime = lastAccessedTime = getCurrentTime();
  }

  public StatefulSessionEJBHome getSessionHome()
  {
    return (StatefulSessionEJBHome) getMyHome();
  }

  public static long getCurrentTime()
  {
    return HttpDateFormat.currentTimeMillis();
  }

  public AbstractEJBHome getEJBHome_X()
  {
    return getMyHome();
  }

  /**
   * Session beans are never reentrant.
   */
  protected boolean isRecursive()
  {
    return false;
  }

  /**
   * A call starts: the session counts as used now, and a passivated session is read back first.
   * Should that fail, the call is given up again before the error is thrown.
   */
  protected void startCallInit()
    throws RemoteException
  {
    lastAccessedTime = getCurrentTime();

    if ( invalidated || passivated )
    {
      try
      {
        if ( invalidated && isRemote )
          throw new NoSuchObjectException( "Session bean " + this + " has been removed" );
        if ( invalidated )
          throw new NoSuchObjectLocalException( "Session bean " + this + " has been removed" );
        activateBean( false, true );
      }
      catch ( RuntimeException | NoSuchObjectException e )
      {
        releaseCall();
        throw e;
      }
      catch ( Exception e )
      {
        releaseCall();
        throw new EJBException( "Error activating session " + this + ": " + e, e );
      }
    }
  }

  private synchronized void releaseCall()
  {
    if ( transaction == null )
      notifyNextCaller();
    else
      currentCaller = null;
  }

  public void log( String message, Throwable throwable )
  {
    getMyHome().log( message, throwable );
  }

  public boolean isIdentical_X( StatefulSessionEJBObject other )
    throws RemoteException
  {
    return other == this || ( other.id == id && other.getMyHome() == getMyHome() );
  }

  public boolean __isInvalidated()
  {
    return invalidated;
  }

  public boolean isPassivated()
  {
    return passivated;
  }

  /**
   * The bean instance of the session, read back first when it was passivated.
   */
  public SessionBean getObject()
    throws IOException, ClassNotFoundException
  {
    if ( passivated )
      activateBean( false, true );
    return context.object;
  }

  public void setObject( SessionBean object )
  {
    context.object = object;
  }

  /**
   * The remote view of the session; a generated local wrapper that has one overrides this.
   */
  public EJBObject __getRemoteObject()
  {
    return this instanceof EJBObject ? (EJBObject) this : null;
  }

  /**
   * Makes the session known to its home, so that handles and references find it.
   */
  public void addToInstances()
  {
    getSessionHome().addInstance( this );
  }

  // ----------------------------------------------------------------- SessionSynchronization

  public void afterBegin()
    throws RemoteException
  {
    if ( context.object instanceof SessionSynchronization )
    {
      ContextContainer previous = ThreadState.getCurrentState().contextContainer;
      ThreadState.getCurrentState().contextContainer = getMyHome();
      try
      {
        ( (SessionSynchronization) context.object ).afterBegin();
      }
      finally
      {
        ThreadState.getCurrentState().contextContainer = previous;
      }
    }
  }

  public void beforeCompletion()
    throws RemoteException
  {
    if ( context.object instanceof SessionSynchronization )
    {
      ContextContainer previous = ThreadState.getCurrentState().contextContainer;
      ThreadState.getCurrentState().contextContainer = getMyHome();
      try
      {
        ( (SessionSynchronization) context.object ).beforeCompletion();
      }
      finally
      {
        ThreadState.getCurrentState().contextContainer = previous;
      }
    }
  }

  /**
   * The transaction the session took part in has ended: a synchronized bean learns the outcome,
   * and the session is free for the next caller.
   */
  public void endTransaction( ThreadState state, boolean committed )
    throws XAException, RemoteException
  {
    ContextContainer previous = state.contextContainer;
    try
    {
      if ( !invalidated && context.object instanceof SessionSynchronization )
      {
        state.contextContainer = getMyHome();
        ( (SessionSynchronization) context.object ).afterCompletion( committed );
      }
    }
    catch ( Throwable t )
    {
      log( "Error in afterCompletion", t );
    }
    finally
    {
      state.contextContainer = previous;
      synchronized ( this )
      {
        transaction = null;
        if ( currentCaller == null )
          notifyNextCaller();
      }
    }
  }

  // ----------------------------------------------------------------- removal

  /**
   * Removes the session: ejbRemove, then the session is gone from its home. A session in a
   * transaction cannot be removed.
   */
  public void remove_X()
    throws RemoteException, RemoveException
  {
    if ( invalidated )
      throw new NoSuchObjectException( "Session bean " + this + " has already been removed" );
    if ( transaction != null )
      throw new RemoveException( "A session bean cannot be removed while it takes part in a transaction" );

    ThreadState state = ThreadState.getCurrentState();
    boolean inCall = startCall( state, getSessionHome().getBeanDescriptor().getCallTimeout(), true );
    Throwable error = null;
    ContextContainer previous = state.contextContainer;
    try
    {
      state.contextContainer = getMyHome();
      if ( context.object != null )
        context.object.ejbRemove();
    }
    catch ( Throwable t )
    {
      error = t;
      log( "Error in ejbRemove", t );
    }
    finally
    {
      state.contextContainer = previous;
      __invalidate();
      endCall( inCall, false );
    }

    if ( error instanceof RemoveException )
      throw (RemoveException) error;
    if ( error != null )
      throw new OrionRemoteException( "Error in ejbRemove(): " + error, error );
  }

  /**
   * The session ends without ejbRemove (it timed out, or the server dropped it): it leaves its
   * home, frees its place under the instance limit, and its passivated state is deleted.
   */
  public void __invalidate()
  {
    synchronized ( this )
    {
      if ( invalidated )
        return;
      invalidated = true;
    }

    StatefulSessionEJBHome home = getSessionHome();
    home.removeInstance( this );
    File file = getPassivationFile( false );
    if ( file != null )
      file.delete();
    passivated = false;
    context.object = null;

    if ( com.dorbevel.server.ejb.compilation.Compilation.iiopGen && this instanceof EJBObject )
      deactivateObject();
  }

  // ----------------------------------------------------------------- passivation

  File getPassivationFile( boolean create )
  {
    File directory = getSessionHome().getPassivationDirectory( create );
    return directory == null ? null : new File( directory, id + ".ses" );
  }

  /**
   * Passivates an idle session: ejbPassivate, then its state goes to the passivation file.
   * False when the state cannot be written; the session is unusable then.
   */
  public boolean passivateBean()
    throws RemoteException
  {
    return passivateBean( true, true );
  }

  /**
   * Writes the session's state to its passivation file and drops the instance. inCall starts a
   * call for it (so no other call runs meanwhile); callback calls ejbPassivate first.
   */
  public boolean passivateBean( boolean inCall, boolean callback )
    throws RemoteException
  {
    if ( passivated || invalidated )
      return !invalidated;

    ThreadState state = ThreadState.getCurrentState();
    boolean reentrant = inCall ? startCall( state, 15000L, true ) : false;
    ContextContainer previous = state.contextContainer;
    try
    {
      state.contextContainer = getMyHome();

      if ( callback )
        context.object.ejbPassivate();

      File file = getPassivationFile( true );
      FileOutputStream out = new FileOutputStream( file );
      try
      {
        EJBInternalOutputStream stream = new EJBInternalOutputStream( out );
        stream.sessionContext = context;
        writeSession( stream );
        stream.close();
      }
      catch ( IOException e )
      {
        out.close();
        file.delete();
        throw e;
      }
      finally
      {
        out.close();
      }

      passivated = true;
      context.object = null;
      return true;
    }
    catch ( NotSerializableException e )
    {
      log( "Session " + this + " could not be passivated, its state is not serializable", e );
      return false;
    }
    catch ( IOException e )
    {
      log( "Error passivating session " + this, e );
      return false;
    }
    finally
    {
      state.contextContainer = previous;
      if ( inCall )
        endCall( reentrant, false );
    }
  }

  /**
   * The session's record, as EJBInputStream.readSession and the home's restore read it.
   */
  void writeSession( EJBInternalOutputStream stream )
    throws IOException
  {
    stream.writeLong( id );
    stream.writeLong( checksum );
    stream.writeUTF( user == null ? "" : user.getName() );
    stream.writeLong( creationTime );
    stream.writeLong( lastAccessedTime );
    stream.writeObject( context.attributes );
    stream.writeObject( context.object );
  }

  /**
   * Reads a passivated session's state back. inCall starts a call for it; callback calls
   * ejbActivate afterwards.
   */
  public void activateBean( boolean inCall, boolean callback )
    throws IOException, ClassNotFoundException
  {
    if ( !passivated )
      return;

    ThreadState state = ThreadState.getCurrentState();
    boolean reentrant = inCall ? startCall( state, 15000L, true ) : false;
    ContextContainer previous = state.contextContainer;
    try
    {
      if ( !passivated )
        return;

      state.contextContainer = getMyHome();
      File file = getPassivationFile( false );
      if ( file == null || !file.exists() )
        throw new IOException( "The passivated state of session " + this + " is lost" );

      FileInputStream in = new FileInputStream( file );
      try
      {
        EJBInternalInputStream stream = new EJBInternalInputStream( in, getMyHome() );
        stream.readLong();
        stream.readLong();
        stream.readUTF();
        stream.readLong();
        stream.readLong();
        stream.sessionContext = context;
        context.attributes = (Hashtable) stream.readObject();
        setObject( (SessionBean) stream.readObject() );
        stream.close();
      }
      finally
      {
        in.close();
      }

      file.delete();
      passivated = false;

      if ( callback )
        context.object.ejbActivate();
    }
    finally
    {
      state.contextContainer = previous;
      if ( inCall )
        endCall( reentrant, false );
    }
  }

  /**
   * The state to write when the session moves to another server: the instance after its
   * ejbPassivate.
   */
  public SessionBean passivate()
    throws IOException, ClassNotFoundException
  {
    SessionBean bean = getObject();
    ContextContainer previous = ThreadState.getCurrentState().contextContainer;
    ThreadState.getCurrentState().contextContainer = getMyHome();
    try
    {
      bean.ejbPassivate();
    }
    finally
    {
      ThreadState.getCurrentState().contextContainer = previous;
    }
    return bean;
  }

  public String toString()
  {
    return getMyHome().bindingPath + " stateful session " + id;
  }
}
