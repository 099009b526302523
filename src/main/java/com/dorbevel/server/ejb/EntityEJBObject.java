/*
 * Base for entity bean wrappers that ties an entity's stored state to the transactions using it.
 * Subclasses supply loadState and saveState, primary-key access and reactivation, and this class
 * drives them. prepare writes state when a transaction prepares. endTransaction reloads state
 * after a rollback, or evicts the bean when the home lacks exclusive write access. The
 * removeFromCache methods passivate or remove the bean through releaseContext. Entry points point
 * ThreadState's contextContainer, and sometimes its transaction, at this object's home or
 * transaction, then restore the saved value in a finally block.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.server.ApplicationServerTransaction;
import com.dorbevel.server.ContextContainer;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.ejb.deployment.BeanDescriptor;

import java.io.IOException;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.sql.SQLException;

import javax.ejb.EJBException;
import javax.ejb.EJBObject;
import javax.ejb.EntityBean;
import javax.ejb.NoSuchEntityException;
import javax.ejb.NoSuchObjectLocalException;
import javax.ejb.RemoveException;
import javax.transaction.SystemException;
import javax.transaction.xa.XAException;

/**
 * Superclass of entity EJBs. All entity classes
 * extend this.
 */
public abstract class EntityEJBObject extends AbstractEJBObject
{
  public EntityEJBObject() {}

  public boolean isCacheable()
  {
    return false;
  }

  public boolean isBMP()
  {
    return false;
  }

  /**
   * Called when a bean is instantiated.
   */
  public EntityEJBObject(DorbevelEntityContext context, boolean init,
                         boolean _isRemote)
  {
    // Only the remote/local flag is kept here. It later decides whether endTransaction and
    // toString use the context's remote or local wrapper and home.
    this.isRemote = _isRemote;
  }
  
  /**
   * Runs saveState in call mode with this object's home as context container. Any failure is
   * turned into an XAException with XAER_RMERR, so the transaction manager sees a resource error
   * instead of a bare exception.
   */
  public void prepare(ApplicationServerTransaction transaction)
    throws XAException
  {
    ThreadState ts = ThreadState.getCurrentState();
    ContextContainer oldcontainer = ts.contextContainer;
    try
    {
      ts.contextContainer = getMyHome();
      // The flag returned by startCall must be handed back to endCall, which the inner finally
      // does even when saveState throws.
      boolean inCall = startCall(ts, 90000L, true);
      try
      {
        saveState(transaction);
      } catch(Throwable t)
      {
        getMyHome().log(t);
        ts = ThreadState.getCurrentState();
        ContextContainer oldcontainer2 = ts.contextContainer;
        ts.contextContainer = getEJBHome_X();
        ts.contextContainer = oldcontainer2;
        throw new com.dorbevel.transaction.MarshallingXAException
          (XAException.XAER_RMERR, t);
      } finally
      {
        endCall(inCall);
      }
    } catch(RemoteException re)
    {
      throw new com.dorbevel.transaction.MarshallingXAException
        (XAException.XAER_RMERR, re);
    } finally
    {
      ts.contextContainer = oldcontainer;
    }
  }

  /**
   * Called when this entity's transaction ends. On rollback with exclusive write access, the bean
   * is reloaded from storage so its fields drop uncommitted changes; a missing row or a failed
   * load evicts it instead. The finally block clears transaction, which must be set on entry, and
   * restores the caller's container.
   */
  public synchronized void endTransaction(ThreadState ts, boolean success)
    throws XAException
  {
    ContextContainer oldcontainer = ts.contextContainer;
    try
    {
      // A released object (null context) has nothing to reload or evict, but the finally still
      // clears the transaction.
      if(context == null) return;

      EntityEJBHome gHome = (EntityEJBHome)getMyHome();
      EntityEJBObject gWrapper;
      // TODO it would be great for encapsulation if the gWrapper variable
      // could be abolished
      if(isRemote)
      {
        gWrapper = (EntityEJBObject)context.remoteWrapper;
      } else
      {
        gWrapper = (EntityEJBObject)context.localWrapper;
      }

      ts.contextContainer = gHome;

      if(!success)
      {
        try
        {
          // Restore the state of the bean from storage
          if(getEntityBean() != null && gHome.hasExclusiveWriteAccess())
          {
            // The thread's transaction is swapped to the one being ended, so the reload runs
            // inside it, and is put back afterwards.
            ApplicationServerTransaction otx = ts.transaction;
            try
            {
              ts.transaction     = transaction;
              loadState(null);
            } finally
            {
              ts.transaction     = otx;
            }
          }
        } catch(NoSuchEntityException nsee)
        {
          // The entity no longer exists, so it is passivated out of the cache instead of reloaded.
          // Ending the transaction does not fail on this path.
          ApplicationServerTransaction otx = ts.transaction;
          try
          {
            ts.transaction     = transaction;
            this.removeFromCache(false, true);
          } catch(RemoteException re)
          {
            log("Error in ejbPassivate", re);
          } finally
          {
            ts.transaction     = otx;
          }
        } catch(Throwable t)
        {
          // Any other load failure also evicts the bean, because its fields may be stale, and is
          // then reported as XAER_RMERR.
          gHome.log("Error loading state", t);
          ApplicationServerTransaction otx = ts.transaction;
          try
          {
            ts.transaction     = transaction;
            this.removeFromCache(false, true);
          } catch(RemoteException re)
          {
            log("Error in ejbPassivate", re);
          } finally
          {
            ts.transaction     = otx;
          }
          throw new com.dorbevel.transaction.MarshallingXAException
            (XAException.XAER_RMERR, t);
        }
      }

      // Homes without exclusive write access never keep the bean past the end of a transaction. It
      // is passivated whether the transaction committed or rolled back.
      if(!gHome.hasExclusiveWriteAccess())
      {
        ApplicationServerTransaction otx = ts.transaction;
        try
        {
          ts.transaction     = transaction;
          // Both branches end in removeFromCacheNew, since removeFromCache delegates to it.
          if(newMode)
          {
            this.removeFromCacheNew(false, true);
          } else
          {
            this.removeFromCache(false, true);
          }
        } catch(RemoteException re)
        {
          log("Error in ejbPassivate", re);
        } finally
        {
          ts.transaction     = otx;
        }
      }
    }  finally
    {
      synchronized(this)
      {
        // A transaction that was never bound, or was already cleared, is treated as an
        // InternalError.
        if(transaction==null) throw new InternalError("TX was null");
        transaction = null;
        
        // Wakes the next waiting caller only when no call is active on this object.
        if(currentCaller==null) this.notifyNextCaller();
      }
      ts.contextContainer = oldcontainer;
    }
  }

  public static Object deSerialize(AbstractEJBHome home, java.io.InputStream basicIn)
    throws IOException, ClassNotFoundException
  {
    java.io.ObjectInputStream in
      = new com.dorbevel.server.ejb.EJBInputStream(basicIn, home);

    return in.readObject();
  }

  /**
   * Serializes o through EJBOutputStream into memory and binds the bytes at parameter pos with
   * their exact length. eos is closed before the bytes are taken so that anything it buffers
   * reaches baos. An IOException becomes an SQLException that carries only its message.
   */
  public static void storeObject(java.sql.PreparedStatement stmt,
                                 int pos, Object o)
    throws SQLException
  {
    try
    {
      java.io.ByteArrayOutputStream baos
        = new java.io.ByteArrayOutputStream();
      EJBOutputStream eos = new EJBOutputStream(baos);
      eos.writeObject(o);
      eos.close();
      byte[] data = baos.toByteArray();
      stmt.setBinaryStream(pos, new java.io.ByteArrayInputStream(data), data.length);
    } catch(IOException ioe)
    {
      throw new SQLException("Serialization error: " + ioe.getMessage());
    }
  }

  /**
   * Hook that reads the bean's fields. Callers here pass either null or this.transaction.
   * __isRemoved treats NoSuchEntityException, IOException, ClassNotFoundException and SQLException
   * from it as the entity being gone.
   */
  public abstract void loadState(ApplicationServerTransaction transaction)
    throws SQLException,
           ClassNotFoundException,
           IOException,
           RemoteException;

  /**
   * Hook that writes the bean's fields. It is used by prepare, by saveStateLocal, and after a
   * one-to-one update made with no transaction.
   */
  public abstract void saveState(ApplicationServerTransaction transaction)
    throws SQLException, RemoteException;

  /**
   * Example: a bean whose home is bound at orders with key 42 prints "orders 42", and one without
   * a key prints "[New orders entity]". The name stays empty when there is no context or no
   * matching home. A RemoteException from the key lookup falls back to the superclass form.
   */
  public String toString()
  {
    String ejbName = "";
    if(context != null)
    {
      if(isRemote)
      {
        if(context.remoteHome != null)
        {
          ejbName = this.getMyHome().bindingPath;
        }
      } else
      {
        if(context.localHome != null)
        {
          ejbName = this.getMyHome().bindingPath;
        }
      }
    }
    try
    {
      if(getPrimaryKey_X() != null)
      {
        return ejbName + " " + getPrimaryKey_X().toString();
      }
      return "[New " + ejbName + " entity]";
    } catch(RemoteException re)
    {
      return super.toString();
    }
  }

  /**
   * Evicts the bean once its transaction is over, then clears transaction and wakes the next
   * caller just as endTransaction does. It works on the current thread's ThreadState whatever ts
   * is passed.
   */
  public void removeAfterTransaction(ThreadState ts)
  {
    // Unlike endTransaction, a null context returns here with transaction left as it is.
    if(context == null) return;
    
    EntityEJBHome gHome = (EntityEJBHome)getMyHome();
    ts = ThreadState.getCurrentState();
    ContextContainer oldcontainer = ts.contextContainer;
    ts.contextContainer = gHome;
    if(ts.contextContainer == null)
    {
      throw new InternalError("Context's home was null");
    }
    try
    {
      this.removeFromCache(false, true);
    } catch(RemoteException re)
    {
      gHome.log("Error in ejbPassivate", re);
    } finally
    {
      ts.contextContainer = oldcontainer;
      synchronized(this)
      {
        if(transaction==null) throw new InternalError("TX was null");
        transaction = null;
        
        if(currentCaller==null) this.notifyNextCaller();
      }
    }
  }

  public void log(String msg, Throwable t) {
    getMyHome().log(msg, t);
  }

  protected void startCallInit() {
    used = (byte) 5;
  }
  
  public static final long getCurrentTime() {
    return com.dorbevel.server.http.HttpDateFormat.currentTimeMillis();
  }

  /**
   * Under clustering schema 2, a changed entity is announced to the cluster service by binding
   * path and primary key. Schema 1 and any other value do nothing. Broadcast failures are logged
   * and not rethrown.
   */
  protected void stateChanged(ApplicationServerTransaction tx) {
    EntityEJBHome gHome = (EntityEJBHome)getMyHome();
    switch(gHome.clusteringSchema) {
      case 1: break;
      case 2:
        // Tell the cluster to flush this entity
        try {
          if (gHome.container.clusterService != null) {
            gHome.container.clusterService.flushEJB(gHome.bindingPath, getPrimaryKey_X());
          }
        }catch(RemoteException e) {
          gHome.log("Error broadcasting entity update to cluster", e);
        }catch(javax.jms.JMSException jmse) {
          gHome.log("Error broadcasting entity update to cluster", jmse);
        }
    }   
  }

  /**
   * Hashes by primary key, matching the key comparison in hasSamePrimaryKey. Entities without a
   * key, and failed key lookups, all hash to 0.
   */
  public int hashCode() {
    try {
      Object pk = getPrimaryKey_X();
      return pk == null ? 0 : pk.hashCode();
    } catch (RemoteException re) {
      return 0;
    }
  }
  
  /**
   * Both aliases go straight to the New variants. The Local form reports failures as EJBException
   * instead of RemoteException.
   */
  public final void removeFromCacheLocal(boolean doStorage, boolean doCall) {
    removeFromCacheNewLocal(doStorage, doCall);
  }
  public final void removeFromCache(boolean doStorage, boolean doCall) throws RemoteException {
    removeFromCacheNew(doStorage, doCall);
  }
  /**
   * @param doStorage false .. bean is passivated (ejbPassivate)
   *                  true  .. bean is removed (ejbRemove)
   * @param doCall ensures that this object is in call-mode
   */
  public final void removeFromCacheNew(boolean doStorage, boolean doCall)
    throws RemoteException {
    
    EntityEJBHome gThis = (EntityEJBHome) this.getMyHome();
    
    boolean wasInCall = false;
    
    // With doCall, the object enters call mode first, and the outer finally ends it with the flag
    // startCall returned.
    if (doCall) {
      ThreadState ts = ThreadState.getCurrentState();
    
      wasInCall = this.startCall(ts,90000L,true);
    }
    
    try {
      ThreadState ts = ThreadState.getCurrentState();
      try {
        // A failure in ejbRemove or ejbPassivate does not propagate. It marks the thread's
        // transaction rollback-only, with a message naming the callback, and is logged.
        this.releaseContext(doStorage);
      } catch(Throwable t) {
        if(ts.transaction != null) {
          try {
            ts.transaction.setRollbackOnly(
              "Error in "
              + (doStorage?"ejbRemove":"ejbPassivate")
              + ": " + t, t
            );
          } catch(javax.transaction.SystemException s) {
            gThis.log(s);
          }
        }
        gThis.log(t);
      }
      // This is skipped once the transaction has committed. The casts require this object to be a
      // DBEntityEJBObject and its home a DBEntityEJBHome.
      if (ts.transaction != null) {
        //this is here to remove entries from the wrapperCache
        try{
          int txStatus = ts.transaction.getStatus();
          if (txStatus != javax.transaction.Status.STATUS_COMMITTED) {
            if (((DBEntityEJBObject)this).isBeingUsed()) {
              ((DBEntityEJBHome)gThis).removeWrapperInstance(this);
            }
          }//end if
        }catch(SystemException se){
          throw new RemoteException("Failed to get the transaction status, " +
                                    "got javax.transaction.SystemException.");
        }//end try..catch
      }//end if
    } finally {
      if (doCall == true) {
        this.endCall(wasInCall);
      }
    }
  }

  public final void removeFromCacheNewLocal(boolean doStorage, boolean doCall) {
    try {
      removeFromCacheNew(doStorage, doCall);
    } catch (RemoteException ex) {
      throw new EJBException(ex);
    }//end try..catch
  }

  /**
   * Does nothing unless there is a context, the context allows release, and a bean is attached.
   * The field is nulled before passivateAndRelease, so this object loses the context even if
   * passivation throws, and a second call returns early.
   */
  public void releaseContext(boolean doStorage) {
    
    if (this.context == null) {
      return;
    }//end if

    if (this.context.canBeReleased == false) {
      return;
    }//end if

    if (this.getEntityBean() == null) {
      return;
    }//end if

    EntityEJBHome gThis = (EntityEJBHome) this.getMyHome();
    
    DorbevelEntityContext context = this.context;
    this.context = null;

    gThis.passivateAndRelease(context, doStorage);
  }

  public void saveStateLocal(ApplicationServerTransaction transaction) {
    try {
      saveState(transaction);
    } catch (RemoteException ex) {
      throw new EJBException(ex);
    } catch (SQLException ex) {
      throw new EJBException(ex);
    }
  }

  public abstract EntityBean getEntityBean();

  public abstract void setEntityBean(EntityBean bean);

  public void updateFieldsBeforeLoadState() {
  }

  /**
   * Hook that removes the entity. It may return a failure instead of throwing it; __removeIfAlive
   * rethrows a returned RuntimeException or Error.
   */
  public abstract Throwable __removeCore(ThreadState ts,
                                         Throwable ex,
                                         boolean allowIfBeingUsed)
    throws javax.ejb.RemoveException,
           java.rmi.RemoteException;

  /**
   * Applies a one-to-one relationship update on the core instance, which is the last object of the
   * trail. The core is put in call mode with its state loaded and enlisted with the thread's
   * transaction if there is one. Save failures become EJBException, and the finally ends the call
   * on the core.
   */
  public void __updateOneToOne(String fieldName, Object other) {
    ThreadState ts = ThreadState.getCurrentState();
    boolean isAlive = this.__allocateCoreInstance(ts,90000L,true);
    EntityEJBObject core = __getCoreInstance();
    try {
      if (ts.transaction != null) {
        ts.transaction.registerBeanUnchecked(core);
      }//end if
      core.__updateOneToOneCore(fieldName, other);
      if (ts.transaction == null) {
        // Without a transaction the change is stored at once
        try {
          core.saveState(null);
        } catch (SQLException ex) {
          throw new EJBException(ex);
        } catch (RemoteException ex) {
          throw new EJBException(ex);
        }//end try..catch
      }//end if
    } finally {
      core.endCallLocal(isAlive);
    }//end try..finally
  }

  /**
   * Default for entities without relationship fields, which rejects every field name. Subclasses
   * with cmr-fields override it.
   */
  public void __updateOneToOneCore(String fieldName, Object other) {
    throw new javax.ejb.EJBException("Unknown cmr-field: '"+fieldName+"'");
  }

  /**
   * Ensures that this entity still exists, throws an
   * IllegalArgumentException if it has been removed.
   */
  public void __confirmAlive() {
    try
    {
      // Fast exits: if no SQL has run for the context, or a bean is attached and its state is not
      // lazy, the entity counts as alive without touching storage.
      if(context != null
         && !(context.isSqlExecuted()))
      {
        return;
      }
      if(context != null
         && getEntityBean() != null
         && !(context.isLazy()))
      {
        return;
      }
      ThreadState ts = ThreadState.getCurrentState();
      // Otherwise, in call mode, lazy state is loaded and the bean is reactivated. A missing
      // entity shows up as one of the exceptions caught below.
      boolean isAlive = this.startCallLocal(ts,90000L,true);
      try {
        if (context != null && context.isLazy()) {
          loadState(this.transaction);
        }
        if (newMode) {
          reActivateNew();
        } else {
          reActivate();
        }
      } finally {
        this.endCallLocal(isAlive);
      }//end try..finally
      return;
    } catch (NoSuchObjectLocalException localRemoved) {
      // The entity has been removed
      System.err.println("__confirmAlive "+localRemoved);
    } catch (NoSuchObjectException ex) {
      // The entity has been removed
      System.err.println("__confirmAlive "+ex);
    } catch (RemoteException ex) {
      // RemoteExceptions other than NoSuchObjectException do not mean removal and are rethrown as
      // EJBException.
      throw new EJBException(ex.toString(),ex);
    } catch (NoSuchEntityException ex) {
      // The entity has been removed
      System.err.println("__confirmAlive "+ex);
    } catch (IOException ioex) {
      // Values can not be loaded
      System.err.println("__confirmAlive "+ioex);
    } catch (ClassNotFoundException cne) {
      // Classes can  not be resolved
      System.err.println("__confirmAlive "+cne);
    } catch (java.sql.SQLException sqle) {
      // Database problems do not allow a proof
      System.err.println("__confirmAlive "+sqle);
    }//end try..catch

    // An entity still existing will not reach here.
    throw new IllegalArgumentException("Entity '"+this+"' has been removed, " +
                                       "only valid/live entities can be added");
  }

  /**
   * Removes the entity through its core instance. An object that is already gone, reported as
   * NoSuchObjectException or NoSuchObjectLocalException, counts as success. A failure returned by
   * __removeCore is rethrown only when it is a RuntimeException or an Error.
   */
  public void __removeIfAlive()
    throws RemoteException,
           RemoveException {
    ThreadState ts = ThreadState.getCurrentState();
    try {
      boolean isAlive = this.__allocateCoreInstance(ts,90000L,true);
      EntityEJBObject core = __getCoreInstance();
      try {
        Throwable ex = core.__removeCore(ts,null,false);
        if (ex != null) {
          if (ex instanceof RuntimeException) {
            throw (RuntimeException) ex;
          }//end if
          if (ex instanceof Error) {
            throw (Error) ex;
          }//end if          
        }//end if
      } finally {
        core.endCallLocal(isAlive);
      }//end try..finally
    } catch (NoSuchObjectException ignore) {
      //this is what we want to achieve
    } catch (NoSuchObjectLocalException ignore) {
      //this is what we want to achieve
    }//end try..catch
  }
  
  public boolean __isRemoved() {
    return this.__isRemoved(this.transaction);
  }

  /**
   * Tries to reactivate/loadState if this object still exists.
   * @param tx if not null, the reactivated object is registered with it.
   * @return true if the object has been removed
   */
  public boolean __isRemoved(ApplicationServerTransaction tx) {
    try
    {
      // With a bean attached, only lazy state is loaded, and that uses this.transaction. tx is
      // registered only in the reactivation branch.
      if(context != null
         && getEntityBean() != null)
      {
        if(context.isLazy())
        {
          loadState(this.transaction);
        }
      } else
      {
        ThreadState ts = ThreadState.getCurrentState();
        boolean isAlive = this.startCallLocal(ts,90000L,true);
        try {
          if (newMode) {
            reActivateNew();
          } else {
            reActivate();
          }
          if (tx != null) {
            try {
              tx.registerBean(this);
            } catch (javax.transaction.RollbackException t) {
              throw new EJBException(t.toString(),t);
            }//end try..catch
          }//end if
        } finally {
          this.endCallLocal(isAlive);
        }//end try..finally
      }
      // If  we reach here the object was alive anyway
      return false;
    } catch (NoSuchObjectLocalException localRemoved) {
      // Every form of missing entity and every load failure (I/O, class resolution, SQL) answers
      // true. Only other RemoteExceptions escape, as EJBException.
      return true;
    } catch (NoSuchObjectException ex) {
      return true;
    } catch (RemoteException ex) {
      throw new EJBException(ex.toString(),ex);
    } catch (NoSuchEntityException ex) {
      return true;
    } catch (java.io.IOException ioex) {
      return true;
    } catch (java.lang.ClassNotFoundException cne) {
      return true;
    } catch (java.sql.SQLException sqle) {
      return true;
    }//end try..catch
  }

  /**
   * Starts a call and makes sure the bean's state is loaded. If this
   * object has a trail, the call is started on the last object of it.
   */
  public boolean __allocateCoreInstance(ThreadState ts, long timeout,
                                        boolean overrideReentrant) {
    boolean inCall = this.startCallLocal(ts, timeout, overrideReentrant);
    boolean undoInCall = false;
    try {
      // Fast paths keep this object in call mode and return its flag. This happens when state is
      // already loaded (a bean is attached and not lazy), or when no SQL has run yet for the
      // context.
      if (context != null && getEntityBean() != null && !context.isLazy()) {
        return inCall;
      }//end if
      if (context != null && !context.isSqlExecuted()) {
        return inCall;
      }//end if
      undoInCall = true;
      try {
        // A lazy context loads its state, and a released context is reactivated with the variant
        // chosen by newMode. Checked failures become EJBException.
        if (context != null && context.isLazy()) {
          loadState(this.transaction);
        } else if (context == null && newMode) {
          reActivateNew();
        } else if (context == null) {
          reActivate();
        }//end if
      } catch (RemoteException ex) {
        throw new EJBException(ex);
      } catch (IOException ex) {
        throw new EJBException(ex);
      } catch (ClassNotFoundException ex) {
        throw new EJBException(ex);
      } catch (SQLException ex) {
        throw new EJBException(ex);
      }//end try..catch
      // With a trail, call mode moves to the last object. This object's call is ended in the
      // finally, because undoInCall stays true, and the returned flag belongs to the tail.
      // Example: for A→B→C, C's call starts and A's ends, and callers such as __updateOneToOne end
      // it on __getCoreInstance().
      if (__getTrail() != null) {
        EntityEJBObject last = __getTrail();
        while (last.__getTrail() != null) {
          last = last.__getTrail();
        }
        return last.startCallLocal(ts, timeout, overrideReentrant);
      }//end if
      undoInCall = false;
      return inCall;
    } finally {
      if (undoInCall) {
        this.endCallLocal(inCall);
      }
    }//end try..finally
  }

  /**
   * Returns the last object of the trail, or this object if it has none.
   */
  public EntityEJBObject __getCoreInstance() {
    if (__getTrail() == null) {
      return this;
    }
    EntityEJBObject last = __getTrail();
    while (last.__getTrail() != null) {
      last = last.__getTrail();
    }
    return last;
  }

  public EJBObject __getRemoteObject() {
    return null;
  }

  protected abstract void reActivate() throws RemoteException;
  protected abstract void reActivateNew() throws RemoteException;

  public BeanDescriptor getBeanDescriptor() {
    return ((EntityEJBHome)this.getMyHome()).getBeanDescriptor();
  }

  public abstract void remove_X() throws RemoveException, RemoteException;
  public abstract void setPK_X(Object primaryKey);
  public abstract Object getPrimaryKey_X() throws RemoteException;
  public abstract boolean getDelayUpdatesUntilCommit();
  /**
   * Next object in the trail, or null at its end. __getCoreInstance and __allocateCoreInstance
   * follow these links to the last object.
   */
  protected abstract EntityEJBObject __getTrail();

  /**
   * True only when o is another EntityEJBObject with an equal primary key. Null, other types, and
   * failures reading either key give false.
   */
  public boolean hasSamePrimaryKey(Object o)
  {
    if(o == null || !(o instanceof EntityEJBObject))
    {
      return false;
    } else
    {
      try
      {
        if(!(this.getPrimaryKey_X().equals(((EntityEJBObject)o).getPrimaryKey_X())))
        {
          return false;
        } else
        {
          return true;
        }
      } catch(java.rmi.RemoteException | IllegalStateException re)
      {
        return false;
      }
    }
  }
  
  /**
   * Built from home and primary key on first use, then cached. If the key lookup fails, the trace
   * is printed, nothing is cached and null is returned, so a later call tries again.
   */
  public EntityContextID getContextID() {
    if (this.cachedContextID == null) {      
      try {
        this.cachedContextID = new EntityContextID((EntityEJBHome)this.getMyHome(), this.getPrimaryKey_X());
      } catch (java.rmi.RemoteException re) {
        re.printStackTrace(System.out);
      }//end try..catch
    }//end if
    return this.cachedContextID;
  }
  
  EntityContextID cachedContextID;
  /**
   * Set to null by releaseContext when the bean is handed to the home for passivation. Several
   * methods here check it before touching the bean.
   */
  public DorbevelEntityContext context;
  
  public static EntityContextID getContextID(EntityEJBHome home, Object pk) {
    return new EntityContextID(home, pk);
  }  

  protected byte used = 5;
}
