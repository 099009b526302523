/*
 * Lets one caller at a time work with a bean object, with the caller bound to its transaction, and
 * also holds the object's IIOP registration helpers. startCall either claims ownership for a
 * ThreadState or puts it on a FIFO queue of waiters linked through ThreadState.waitingState.
 * Before queuing, it walks the waitingForState chain to find cycles. endCall releases the object,
 * and notifyNextCaller hands ownership to the head waiter and wakes it. Each startCall must be
 * paired with an endCall that gets back the returned inCall flag. POA activation, handles and name
 * lookups delegate to POAProtocolMgr or to the home returned by getEJBHome_X.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ApplicationServerTransaction;
import com.dorbevel.server.DeadlockException;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.ejb.compilation.Compilation;
import com.dorbevel.server.rmi.OrionRemoteException;
import com.dorbevel.util.Link;
import com.oracle.ejb.portable.HandleImpl;
import com.oracle.iiop.server.POAProtocolMgr;

import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.rmi.CORBA.Stub;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.xa.XAException;

import oracle.dms.instrument.NounIntf;

abstract public class AbstractEJBObject extends Link
    implements EJBObjectKey
{
  /**
   * The ThreadState that owns the object, or null when no thread holds it; notifyNextCaller sets
   * it to the next waiter before waking that waiter.
   */
  protected ThreadState currentCaller;
  /**
   * Head of the queue of blocked callers. startCall appends at the tail by following waitingState
   * links, and removeWaiting unlinks entries.
   */
  protected ThreadState waitingState;

  /**
   * While this is non-null, only callers whose state.transaction is the same object may enter, and
   * endCall clears only currentCaller, leaving waiters asleep.
   */
  public transient ApplicationServerTransaction transaction;

  /**
   * Key passed to the POA manager on activation, deactivation and the doMagic calls, and returned
   * by getEjbObjectKey.
   */
  protected byte[] ejbKey;

  public static final int BEANTYPE_UNKNOWN=0;
  public static final int BEANTYPE_ENTITY=1;
  public static final int BEANTYPE_SESSION=2;
  public static final int BEANTYPE_MESSAGEDRIVEN=3;
  public int beanType = BEANTYPE_UNKNOWN;


  /**
   * Zero means not yet computed, so an object whose hashCode is really 0 recomputes it on every
   * call.
   */
  private int _hashCode = 0;
  public String classNmX = null;
  public boolean isRemote = true;

  protected String beanName = "Internal Error, not overwritten yet";
  private AbstractEJBHome myHome;
  public AbstractEJBHome getMyHome(){
    return myHome;
  }
  public void setMyHome(AbstractEJBHome _myHome) {
    this.myHome = _myHome;
  }

  public boolean skipEndTxn = false;

  public int getHashCode()
  {
    if(_hashCode == 0)
      _hashCode = this.hashCode();
    return _hashCode;
  }

  public void setCachingOff()
  {
    cachingOff = true;
  }

  public void setCachingOn()
  {
    cachingOff = false;
  }

  public boolean isCachingOff()
  {
    return cachingOff;
  }

  private boolean cachingOff = false;

  /**
   * Busy if a thread owns the object or a transaction is attached; synchronized so it agrees with
   * the ownership changes made under this lock.
   */
  public synchronized boolean isInCall()
  {
    return currentCaller != null || transaction != null;
  }

  /**
  * Version of startCall that wraps a RemoteException in an EJBException, for callers
  * that cannot throw RemoteExceptions.
  */
  public final boolean startCallLocal(ThreadState state,long timeout, boolean overrideReentrant)
  {
    try
    {
      return startCall(state,timeout,overrideReentrant);
    }
    catch(RemoteException e)
    {
      // Only the message is carried over; the RemoteException itself is not attached as the cause.
      throw new EJBException(e.getMessage());
    }
  }

  /**
  * Version of endCall that wraps a RemoteException in an EJBException, for callers
  * that cannot throw RemoteExceptions.
  */
  public final void endCallLocal(boolean inCall)
  {
    try
    {
      endCall(inCall);
    }
    catch(RemoteException e)
    {
      throw new EJBException(e.getMessage());
    }
  }

  /**
  * Starts call for state for this object and timeout milliseconds.
  *
  * @param overrideReentrant Same thread tries to enter the object, not in the same transaction, an entity bean probably
  */
  public final boolean startCall(ThreadState state,long timeout,boolean overrideReentrant)
  throws RemoteException
  {
    // inCall is true when this state already owns the object, which is a nested entry; endCall
    // uses it to keep ownership on the inner exit. This check runs outside the lock.
    boolean inCall;
    if((inCall = (currentCaller == state)) && !isRecursive() && !overrideReentrant)
      throw new OrionRemoteException("Recursive call to non-reentrant bean");

    boolean wait = false;
    ThreadState otherState = null;
    RemoteException exception = null;


    synchronized(this)
    {
      // Stateful session objects refuse a second thread at once instead of queuing it.
      if(currentCaller != null && currentCaller != state &&
         this instanceof StatefulSessionEJBObject)
        throw new OrionRemoteException("Second thread call to stateful session bean");

      // Entry is granted when the object is free or already ours, and no transaction or the
      // caller's own transaction is attached.
      if((currentCaller == null || currentCaller == state) &&
          (transaction == null || transaction == state.transaction))
      {
        currentCaller = state;
      }
      else
      {
        wait = true;

        // The state we would wait on is the owning thread, or, when none owns it, the thread of
        // the attached transaction.
        if(currentCaller != null)
          otherState = currentCaller;
        else otherState = transaction.getThreadState();

        /* check for deadlocks */
        state.waitingForState = otherState;
        state.waitingForResource = this;
        // Follows the wait chain, e.g. A waits for B: otherState becomes B.waitingForState; if B
        // waits for nothing the loop stops and A is queued, but if B waits for A the chain has
        // come back to state and that is a cycle.
        do {
          otherState = otherState.waitingForState;
          if(otherState == null) // no deadlock
          {
            // Appends at the tail, so waiters are woken in arrival order.
            if(waitingState == null)
              waitingState = state;
            else
            {
              ThreadState queue = waitingState;
              while(queue.waitingState != null)
				  queue = queue.waitingState;
              queue.waitingState = state;
            }
            break;
          }
          if(otherState == state)
          {
            /* see if we can interrupt STATE */
            String message = state.getChainMessage();
            state.waitingForState.interruptMessage = message;
            state.waitingForState.thread.interrupt();

            state.waitingForState = null;
			state.waitingForResource = null;

            exception  =  new DeadlockException("Deadlock detected: "+message);
            if(state.transaction!=null) {
               try {
                 state.transaction.setRollbackOnly("Deadlock detected: "+message, exception);
               }catch(SystemException e){
               }
             }
            throw exception;
          }

        } while(otherState != null);
      }
    }

    if(wait)
    {
      try
      {
        // A timeout of 0 makes wait(0) block with no limit, so the start time is only needed when
        // the timeout is positive.
        long waitStart = (timeout > 0 ? System.currentTimeMillis() : 0 );
        synchronized(state)
        {
          // Loops until notified, timed out or interrupted with a message; a plain wakeup or an
          // interrupt without interruptMessage waits again.
          for(;;)
          {
            if(state.notified)
              break;

            try
            {
              state.wait(timeout);
              // notified together with currentCaller == state confirms that notifyNextCaller
              // handed the object to this caller.
              if(state.notified && currentCaller == state)
                break;
              // For example, with a timeout of 30000 and waitStart 1000, the wait ends once the
              // clock passes 31000, and the message says 30 seconds because of integer division.
              if(timeout>0 && waitStart + timeout < System.currentTimeMillis()){
                // otherState is null after the chain walk on this path, so the message names the
                // current owner instead, if there is one.
                if(otherState == null)
                  otherState = currentCaller;
                if(otherState != null){
                   exception = new DeadlockException("Deadlock detected, timing out call after "+(timeout/1000)+" seconds wait for "+
                    (otherState.transaction==null ? ("thread "+otherState.thread) : ("transaction "+otherState.transaction)));
                 } else {
                   exception = new DeadlockException("Deadlock detected, timing out call after "+(timeout/1000)+" seconds wait");

                 }
                break;
              }
            } catch (InterruptedException e) {
              String message;
              if((message = state.interruptMessage) != null) {
                 state.interruptMessage = null;
                 exception  = new DeadlockException(message);
                 if(state.transaction!=null) {
                    state.transaction.setRollbackOnly(message, exception);
                  }
                  break;
               }
            }
          }
        }
      }
      catch(Throwable e)
      {
        // Any other throwable becomes a generic remote exception and is handled by the cleanup
        // below.
        exception = new OrionRemoteException("Internal error",e);
      }
      finally
      {
        // Cleanup runs under the object lock. If ownership was handed over even though a timeout
        // or interrupt set an exception, the exception is dropped and the call goes ahead;
        // otherwise the caller's transaction is marked rollback-only and the exception is thrown.
        synchronized(this)
        {
          if(!state.notified && exception == null)
            throw new InternalError("Werent notified");
          state.notified = false;
          removeWaiting(state);
          if(currentCaller != state)
		  {
 			  if(exception != null)
			  {
				    if(state.transaction!=null)
				    {
				  		try
						{
					  		state.transaction.setRollbackOnly(exception.getMessage(), exception);
				  		}
						catch(SystemException e)
						{
					
				  		}
			    	}

	  			    state.waitingForResource = null;
	                state.waitingForState = null;
                    throw exception;
			  }
    		  throw new InternalError("Error in startCall: concurrency integrity breached (state was "+currentCaller+", not "+state+")");
  		  	}
		}
        }

      // Clears the wait links so later deadlock walks by other threads do not pass through this
      // state.
      state.waitingForResource = null;
      state.waitingForState = null;
    }

    if (currentCaller != state)
      throw new InternalError("Current caller wasnt state ("+state+" vs "+currentCaller+") for "+this);

    // Subclass hook, run only after ownership is held.
    startCallInit();
    return inCall;
  }

  /**
   * Unlinks state from the singly linked queue, either by moving the head or by finding its
   * predecessor, then clears its own link.
   */
  protected synchronized void removeWaiting(ThreadState state)
  {
    if(waitingState == state)
    {
      waitingState = state.waitingState;
    }
    for(ThreadState state2 = waitingState;state2 != null;state2=state2.waitingState )
    {
      if(state2.waitingState == state)
      {
        state2.waitingState = state.waitingState;
        break;
      }
    }
    state.waitingState = null;
  }

  public abstract AbstractEJBHome getEJBHome_X();

  public final synchronized void endCall(boolean inCall) throws RemoteException
  {
    endCall(inCall,true);
  }

  public final synchronized void endCall(boolean inCall, boolean withClustering)
    throws RemoteException {

    // With replication type 3, a stateful session that is neither invalidated nor passivated is
    // migrated through the cluster service at the end of each call; a ClassCastException skips
    // this.
    if (withClustering&&this instanceof RemoteStatefulSessionEJBObject) {
      try {
        StatefulSessionEJBObject sfsbObj =
          (StatefulSessionEJBObject)(RemoteStatefulSessionEJBObject)this;
        StatefulSessionEJBHome sfsbH =
          (StatefulSessionEJBHome)(RemoteStatefulSessionEJBHome)sfsbObj.getMyHome();
       // replication type 3: migrate the session at the end of each call
       if (withClustering && sfsbH.container.clusterService!=null&&sfsbH.replicationType==3)
        if (!sfsbObj.__isInvalidated()&&!sfsbObj.isPassivated()) {
            sfsbH.container.clusterService.MigrateSFSBAtEndCall(sfsbObj);
        }
      }
      catch (ClassCastException e) {
      }
    }

    /* End of this code block represents Sateful session bean clustering code ends */

    if(!inCall)
    {
      // remove from instances
      if(this instanceof EntityEJBObject &&
         ((EntityEJBObject)this).getEntityBean() == null)
      {
        // An entity object with no bean attached is removed from the home's instances only if the
        // map still maps to this very object, so a newer entry is left in place.
        EntityEJBHome home = (EntityEJBHome) getEJBHome_X();
        synchronized(home.instances)
        {
          if(home.instances.get(this) == this)
            home.instances.remove(this);
        }
      }

      if(!inCall)
      {
        // With a transaction still attached, no waiter is woken, because none outside that
        // transaction could enter.
        if(transaction == null)
          notifyNextCaller();
        else
          currentCaller = null;
      }
    }
  }

  /**
   * Ownership is assigned before notify, so the woken thread finds currentCaller == itself; the
   * waiter stays queued until its own startCall calls removeWaiting. It is called from the
   * synchronized endCall.
   */
  protected final void notifyNextCaller()
  {
    if(waitingState==null)
    {
      currentCaller = null;
    }
    else
    {
      synchronized(waitingState)
      {
	waitingState.waitingForState = null;
	waitingState.waitingForResource = null;
        currentCaller = waitingState;
        waitingState.notified = true;
        waitingState.notify();
      }
    }

  }

  /**
   * A null transaction is a no-op. ApplicationServerTransaction gets the overload that records
   * message and cause, and a SystemException is logged, not thrown.
   */
  public void setRollbackOnly(Transaction transaction,
                              String message,
                              Throwable throwable)
  {
    try
    {
      if(transaction == null)
        return;
      if(transaction instanceof ApplicationServerTransaction)
        ((ApplicationServerTransaction)transaction).setRollbackOnly(message,throwable);
      else
        transaction.setRollbackOnly();
    }
    catch(javax.transaction.SystemException e)
    {
      log("Error marking transaction for rollback",e);
    }
  }

  protected abstract void startCallInit()
    throws RemoteException;

  protected abstract boolean isRecursive();

  public abstract void endTransaction(ThreadState aState,boolean rollback)
  throws XAException,RemoteException;

  public abstract void log(String message,Throwable t);

  /**
   * Returns null both when the home has no noun and when the lookup throws.
   */
  public NounIntf getBeanTypeNoun(String ejb_name){
  NounIntf res;
    try {
      if ((res=this.getEJBHome_X().getBeanTypeNoun(ejb_name))!=null)
          return res;
     } catch (Exception e) {
        //must not have metrics
        return null;
     }
     return null;
  }

  /**
   * Acts only when iiopGen is set and this is an EJBObject; a ClassCastException is ignored and
   * other failures are printed, not thrown.
   */
  protected void registerWithPOA()
  {
    if(Compilation.iiopGen && (this instanceof EJBObject))
      try
      {
        getProtocolMgr().activateObject((Remote)this, ejbKey);
      }
      catch(ClassCastException e)
      {

      }
      catch(Exception e)
      {
        System.out.println("Error exporting object "+this+"to POA: "+e.getMessage());
      }
  }

  /**
   * Default that always fails; subclasses with a primary key override it.
   */
  public Object getPrimaryKey_X() throws RemoteException
  {
    throw new RemoteException("need to be overwritten");
  }

  public boolean isIdentical_Y(AbstractEJBObject other)
  {
    return false;
  }


  protected void deactivateObject()
  {
    if(Compilation.iiopGen)
      getProtocolMgr().deactivateObject((EJBObject)this, ejbKey);
  }

  public synchronized Handle getIIOPHandle()
  {
    return new HandleImpl((javax.ejb.EJBObject)this);
  }

  public void debug(String msg) { }
  POAProtocolMgr getProtocolMgr()
  {
    return POAProtocolMgr.getManager(this);
  }

  public byte[] getEjbObjectKey()
  {
    return ejbKey;
  }

  public ApplicationServer getServer() {
    return null;
  }
  public String getAppName() {
    return getEJBHome_X().getAppName();
  }

  public String getEjbJarName() {
    return getEJBHome_X().getEjbJarName();
  }
  public String getBeanName() {
    return getEJBHome_X().getBeanName();
  }

   /**
    * Delegates to the protocol manager with this object and ejbKey; failures are printed, not
    * thrown.
    */
   public void doMagic(){

    try {
      getProtocolMgr().doMagic((Remote)this,ejbKey);
    } catch  (Exception e) {
      System.out.println("caught exception doing magic : "+(e.getMessage()));
    }
  }
  public void undoMagic() {
    try {
      getProtocolMgr().undoMagic((Remote)this,ejbKey);
    } catch  (Exception e) {
      System.out.println("caught exception doing magic : "+(e.getMessage()));
    }
  }


  public Stub getStub() {
    return _stub;
  }
  public void setStub(Stub stub) {
    this._stub = stub;
  }

  boolean newMode=false;
  Stub _stub = null;
}
