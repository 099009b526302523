/*
 * Keeps a pool of wrapper objects for one primary key, handing them out to callers and taking them
 * back. getWrapperInstance takes the most recently released idle wrapper, or creates one while the
 * active count is below the maximum; otherwise it queues the caller's ThreadState on a first-in,
 * first-out waiter chain and blocks. releaseWrapperInstance puts the wrapper back and wakes the
 * head waiter, which then retries. poolLock guards the idle list, both counts and the chain. Each
 * waiter's own ThreadState monitor carries the wait and notify. After markInvalid, gets and adds
 * throw.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.server.ThreadState;

import java.rmi.RemoteException;
import java.util.LinkedList;

public class DBEntityWrapperPool
{
  private DBEntityEJBHome home;
  Object pKey;
  boolean invalid = false;
  /**
   * Idle wrappers; poolCount is kept equal to its size, and release appends to the end while get
   * removes from the end.
   */
  private LinkedList wrapperPool = new LinkedList();
  private int activeCount = 0;
  private int poolCount = 0;
  private boolean dBEntityWrapperDebug;
  private Object poolLock = new Object();
  private int minPKInstances;
  private int maxPKInstances;
  /**
   * Head of a singly linked chain through ThreadState.nextWaiter; the head is the thread woken on
   * the next release.
   */
  private ThreadState waitingState;
  private boolean inUse = false;
  /**
   * Read once from a system property and copied onto wrappers registered through
   * addWrapperInstance.
   */
  private static boolean dBEntityObjectDebug = Boolean.getBoolean("DBEntityObjectDebug");
  
  public DBEntityWrapperPool(DBEntityEJBHome home, Object primaryKey, boolean debugEnabled)
    throws RemoteException
  {
    this.home = home;
    this.pKey = primaryKey;
    this.dBEntityWrapperDebug = debugEnabled;
    this.minPKInstances = home.getMinPKInstances();
    this.maxPKInstances = home.getMaxPKInstances();
    // A configured maximum of 0 means no limit on active wrappers.
    if (this.maxPKInstances == 0) {
      this.maxPKInstances = Integer.MAX_VALUE;
    }
    if (this.dBEntityWrapperDebug) {
      debug(new StringBuffer().append("Precreating pkInstance pool of ").append(this.minPKInstances).append("for the PK ").append(primaryKey).toString());
    }
    for (int i = 0; i < home.getMinPKInstances(); i++)
    {
      DBEntityEJBObject wrapper = home.createWrapperInstance(primaryKey);
      // Precreated wrappers are linked to this pool.
      wrapper.setPool(this);
      this.wrapperPool.add(wrapper);
    }
    this.poolCount = this.minPKInstances;
  }
  
  /**
   * Loops until it can return a wrapper. With active 2, max 2 and none idle, the first pass queues
   * the caller and runs garbage collection and finalization without blocking. Later passes wait up
   * to timeout for a notify and throw TimeoutExpiredException if none came.
   */
  public DBEntityEJBObject getWrapperInstance(long timeout)
    throws RemoteException
  {
    boolean haveToWait = false;
    ThreadState state = ThreadState.getCurrentState();
    boolean needToActivate = false;
    boolean triedFinalization = false;
    if (this.dBEntityWrapperDebug) {
      debug("getWrapperInstance : Begin");
    }
    for (;;)
    {
      synchronized (this.poolLock)
      {
        // Runs at the start of every pass, so a thread that loops back is unlinked before it can
        // be queued again. This keeps the chain free of duplicates and clears any stale
        // notification.
        removeWaiter(state);
        // Checked on every pass, so a waiter that wakes after markInvalid throws instead of taking
        // a wrapper.
        if (this.invalid) {
          throw new RemoteException("Trying to get wrapper instance on an invalid pool");
        }
        DBEntityEJBObject wrapper;
        if (this.poolCount > 0)
        {
          if (this.dBEntityWrapperDebug) {
            debug("Taking one out of the pool");
          }
          wrapper = (DBEntityEJBObject)this.wrapperPool.removeLast();
          this.poolCount -= 1;
          wrapper.beingUsed = true;
          this.activeCount += 1;
          // Only wrappers reused from the idle list are flagged this way; newly created ones are
          // not.
          wrapper.needToActivate = true;
          // A pooled wrapper with no entity bean attached is given a new one before it is
          // returned.
          if (wrapper.getEntityBean() == null) {
            wrapper.reActivateNew();
          }
          return wrapper;
        }
        if (this.activeCount < this.maxPKInstances)
        {
          if (this.dBEntityWrapperDebug) {
            debug("Creating one");
          }
          wrapper = this.home.createWrapperInstance(this.pKey);
          wrapper.setPool(this);
          wrapper.beingUsed = true;
          this.activeCount += 1;
          return wrapper;
        }
        haveToWait = true;
        // append this thread to the end of the waiter chain
        if (this.waitingState != null)
        {
          ThreadState waiter;
          // Walks to the tail so that waiters are served in arrival order.
          for (waiter = this.waitingState; waiter.nextWaiter != null; waiter = waiter.nextWaiter) {}
          waiter.nextWaiter = state;
        }
        else
        {
          this.waitingState = state;
          state.nextWaiter = null;
        }
      }
      if (!haveToWait) {
        continue;
      }
      // The first blocked attempt only tries to reclaim memory and then retries. The thread stays
      // queued until the next pass unlinks it.
      if (!triedFinalization)
      {
        // give finalizers a chance to return unreferenced wrappers before waiting
        System.gc();
        System.runFinalization();
        triedFinalization = true;
        haveToWait = false;
      }
      else
      {
        synchronized (state)
        {
          try
          {
            if (this.dBEntityWrapperDebug) {
              debug(new StringBuffer().append("Waiting for a wrapper object on state ").append(state).toString());
            }
            // Release sets justNotified while holding this same monitor. A notify that arrived
            // before this block was entered is therefore seen here and not lost.
            if (!state.justNotified) {
              state.wait(timeout);
            }
          }
          catch (InterruptedException e)
          {
            if (this.dBEntityWrapperDebug) {
              debug(new StringBuffer().append("Caught interruptedException: ").append(e.getMessage()).append(", pk = ").append(this.pKey).toString());
            }
            // On interrupt the loop retries, and the next pass unlinks this thread first.
            continue;
          }
          if (this.dBEntityWrapperDebug) {
            debug("Wokeup from the wait");
          }
        }
        synchronized (this.poolLock)
        {
          // A woken thread must be the chain head, so it advances the head past itself and loops
          // to claim the freed wrapper. Without the flag, the wait ended by timeout or spuriously.
          if (state.justNotified)
          {
            state.justNotified = false;
            if (this.waitingState != state)
            {
              if (this.dBEntityWrapperDebug) {
                debug(new StringBuffer().append("woken up thead != current thread, some internal error has occured, home = ").append(this.home).toString());
              }
              throw new InternalDBEntityException("An internal error has occured in waking up the waiting thread");
            }
            this.waitingState = this.waitingState.nextWaiter;
          }
          else
          {
            removeWaiter(state);
            throw new TimeoutExpiredException("timeout expired waiting for an instance");
          }
        }
      }
    }
  }
  
  /**
   * Does not unlink the notified waiter; that thread removes itself from the chain head when it
   * wakes.
   */
  public void releaseWrapperInstance(DBEntityEJBObject wrapper)
  {
    if (this.dBEntityWrapperDebug) {
      debug(new StringBuffer().append("releaseWrapperInstance : Begin ").append(wrapper).toString());
    }
    synchronized (this.poolLock)
    {
      wrapper.beingUsed = false;
      wrapper.currentCaller = null;
      // Any transaction reference is dropped, so pooled wrappers carry none.
      if (wrapper.transaction != null)
      {
        if (this.dBEntityWrapperDebug) {
          debug("Releasing a wrapper instance when transaction is not null");
        }
        wrapper.transaction = null;
      }
      this.wrapperPool.add(wrapper);
      this.poolCount += 1;
      this.activeCount -= 1;
      if (this.waitingState != null)
      {
        if (this.dBEntityWrapperDebug) {
          debug(new StringBuffer().append("Notifying ").append(this.waitingState).toString());
        }
        // Locks are taken in the order poolLock then the waiter's state. A waiter blocks on its
        // state without holding poolLock, so the two orders never cross.
        synchronized (this.waitingState)
        {
          this.waitingState.notify();
          this.waitingState.justNotified = true;
        }
      }
    }
    if (this.dBEntityWrapperDebug) {
      debug("releaseWrapperInstance : End");
    }
  }
  
  // Unlinks state from the waiter chain if it is queued and clears its notification. The caller holds poolLock.
  private void removeWaiter(ThreadState state)
  {
    if (this.waitingState == state) {
      this.waitingState = state.nextWaiter;
    } else {
      for (ThreadState waiter = this.waitingState; waiter != null; waiter = waiter.nextWaiter) {
        if (waiter.nextWaiter == state) {
          waiter.nextWaiter = state.nextWaiter;
          break;
        }
      }
    }
    // Runs whether or not state was found in the chain, so a thread that was never queued is also
    // left clean.
    state.nextWaiter = null;
    state.justNotified = false;
  }
  
  public void setInUse(boolean use)
  {
    this.inUse = use;
  }
  
  public boolean getInUse()
  {
    return this.inUse;
  }
  
  public int getActiveCount()
  {
    return this.activeCount;
  }
  
  /**
   * Registers an externally created wrapper as the only active one. It is counted as active but is
   * not placed on the idle list.
   */
  public void addWrapperInstance(DBEntityEJBObject wrapper)
    throws RemoteException
  {
    synchronized (this.poolLock)
    {
      if (this.invalid) {
        throw new RemoteException("Trying to add wrapper instance on an invalid pool");
      }
      if (this.activeCount > 0) {
        throw new InternalDBEntityException("there is already active instances, that you are trying to create");
      }
      this.activeCount += 1;
      wrapper.setPool(this);
      wrapper.beingUsed = true;
      wrapper.dbEntityObjectDebug = dBEntityObjectDebug;
    }
  }
  
  public void removeWrapperInstance(DBEntityEJBObject wrapper)
    throws RemoteException
  {
    if (this.dBEntityWrapperDebug) {
      debug("In removeWrapperInstance: ");
    }
    // The wrapper goes back to the idle list like any released wrapper.
    releaseWrapperInstance(wrapper);
  }
  
  public void cleanUp()
  {
    if (this.dBEntityWrapperDebug) {
      debug(new StringBuffer().append("In cleanUp of DBEntityWrapperPool : ").append(this).toString());
    }
  }
  
  public void debug(String message)
  {
    if (this.dBEntityWrapperDebug) {
      System.out.println(new StringBuffer().append("DBEntityWrapperPool: PK = ").append(this.pKey).append(", poolCount = ").append(this.poolCount).append(" activeCount = ").append(this.activeCount).append(", max = ").append(this.maxPKInstances).append(": ").append(message).toString());
    }
  }
  
  public String toString()
  {
    return this.pKey.toString();
  }
  
  Object getLock()
  {
    // Lets package code synchronize on the same monitor that guards the pool state.
    return this.poolLock;
  }
  
  void markInvalid()
  {
    synchronized (this.poolLock)
    {
      this.invalid = true;
      // Counts are left as they are; only the idle wrappers are discarded.
      this.wrapperPool.clear();
    }
  }
}
