/*
 * Keeps a pool of stateless session bean contexts per bean descriptor, all guarded by the
 * descriptor's __poolLock. Callers take a context with getContextInstance and return it with
 * releaseContextInstance. A context is taken from the pool when one is idle, is built on the spot
 * while the active count is below the maximum, or otherwise the caller waits on the lock for a
 * release. createMinInstances fills the pool up to the configured minimum, and removeUnusedCache
 * later trims idle contexts, calling ejbRemove on them. __poolCount, __activeInstancesCount and
 * __waitingForInstance are shared counters that every path keeps in step with the pool.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.server.ApplicationServerTransaction;
import com.dorbevel.server.ContextContainer;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.http.HttpDateFormat;
import com.dorbevel.server.rmi.OrionRemoteException;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;

import oracle.oc4j.admin.management.callbackinterfaces.StatelessSessionBeanCallBackIf;
import oracle.oc4j.admin.management.mbeans.EjbBase;
import oracle.oc4j.admin.management.mbeans.StatelessSessionBean;

public abstract class StatelessSessionEJBHome extends AbstractEJBHome  implements StatelessSessionBeanCallBackIf
{
  /**
   * Static, so one counter serves every home in the JVM.
   */
  private static long statelessID = 0;

  protected abstract SessionBean createInstance()
    throws Throwable;

  public abstract void callCreate( StatelessSessionContext context )
    throws Throwable;

  public StatelessSessionEJBHome()
  {
    // Default period in milliseconds until setCacheCheckInterval recomputes it from the
    // descriptor.
    cacheCheckInterval = 30000;
  }

  public void createMinInstances() throws Throwable
  {

    // Records the minimum even when it is zero, so the descriptor always reflects the current
    // setting.
    getBeanDescriptor().__minimumPool = getBeanDescriptor().getMinInstances();

    // if definite number instances to be preallocated

    if( getBeanDescriptor().getMinInstances() > 0 )
    {

      // Lock the pool
      synchronized( getBeanDescriptor().__poolLock )
      {

        // Counts pooled and active contexts toward the minimum: with a minimum of 5, 2 pooled and
        // 1 active, 2 are created. A negative result runs no iterations.
        int noOfMinInstance = getBeanDescriptor().getMinInstances() -
                                  ( getBeanDescriptor().__pool.size() + getBeanDescriptor().__activeInstancesCount );

        // Start preallocating the objects...

        for( int i = 0; i < noOfMinInstance; i++ )
        {

          // A failure is logged per instance and the loop goes on, so the pool may end up below
          // the minimum.
          try
          {

            StatelessSessionContext context = new StatelessSessionContext ();

            // Binds the context to this home and its shared wrapper, on the remote or the local
            // side as isRemote says.
            if( isRemote )
            {
              context.remoteHome = this;
              context.remoteWrapper = getSingletonInstance();
            }
            else
            {
              context.localHome = this;
              context.localWrapper = getSingletonInstance();
            }

            context.object  = createInstance();

            // call the user plugin method

            context.inSetContext = true;
            context.object.setSessionContext( context );
            context.inSetContext = false;

            callCreate( context );

            // Pool timestamps are in whole seconds, to match the ages compared in
            // removeUnusedCache.
            context.cacheStartTime = (int)(System.currentTimeMillis() / 1000) ;
            getBeanDescriptor().__pool.add( context );
            getBeanDescriptor().__poolCount++;
            // Marking the context as pooled lets releaseContextInstance ignore a second release of
            // it.
            context.setInPool(true);

          }
          catch( Throwable t )
          {

            log( "Error in createMinInstances", t);
            debug( "Caught Exception in createMinInstances: " + t.getMessage() );
          }

        }
      }
    }
  }


  // -----------------------------------------------------------------------------------



  public synchronized long getNextStatelessID()
  {

    // Returns the value before incrementing it, so the first call yields 0.
    synchronized( StatelessSessionEJBHome.class )
    {
      return statelessID++;
    }
  }


  public void setCacheCheckInterval()
  {

    // The timeout is in seconds. For 60 the interval becomes 60000 ms, and for zero or less it
    // becomes -1.
    if ( getBeanDescriptor().getPoolCacheTimeout() <= 0 )
      cacheCheckInterval = -1L;
    else
      cacheCheckInterval = getBeanDescriptor().getPoolCacheTimeout() * 1000L;

  }

  // -----------------------------------------------------------------------------------

  public void removeUnusedCache(boolean removeIgnoringMin)
  {
    // A negative timeout turns trimming off unless the caller forces removal. A timeout of 0 still
    // trims, because every idle age is at least 0.
    if ( getBeanDescriptor().getPoolCacheTimeout()  < 0 && !removeIgnoringMin)
      return;

    boolean objRemoved = false;
    int t = (int)(HttpDateFormat.currentTimeMillis() / 1000) ;
    ThreadState state = ThreadState.getCurrentState();
    ContextContainer saved = state.contextContainer;

    try
    {
      // ejbRemove runs with this home as the thread's context container, and the finally block
      // restores the previous one.
      state.contextContainer = this;
      synchronized (getBeanDescriptor().__poolLock)
      {
        int i = 0;
        // If remove all is invoked, let no items remain in the cache
        // else remove upto min count
        int removeCount = getBeanDescriptor().__pool.size() - ((removeIgnoringMin ? 0 : getBeanDescriptor().getMinInstances()));
        while ( i < getBeanDescriptor().__pool.size() && (removeCount > 0))
        {

          StatelessSessionContext statelessCtxInst = (StatelessSessionContext) getBeanDescriptor().__pool.get( i );
          // Only contexts idle for at least the timeout are removed, unless removal is forced.
          if (removeIgnoringMin || (t - statelessCtxInst.cacheStartTime) >= getBeanDescriptor().getPoolCacheTimeout())
          {

            try
            {
              SessionBean bean = statelessCtxInst.object;
              // The bean reference is cleared before ejbRemove, so the context no longer refers to
              // the bean once removal starts.
              statelessCtxInst.object = null;
              if (bean != null)
                bean.ejbRemove();

              getBeanDescriptor().__pool.remove( i );
              getBeanDescriptor().__poolCount--;
              removeCount--;
              objRemoved = true;
              // The index stays, since the next element has shifted into it

            }
            catch( Throwable x )
            {
              // The failed entry is dropped from the pool, so its cleared context is never handed
              // out and the loop does not retry it.
              getBeanDescriptor().__pool.remove( i );
              getBeanDescriptor().__poolCount--;
              removeCount--;
              log ("Error in ejbRemove()", x);
            }

          }
          else
          {
            i++;
          }
          // The clock is re-read after each entry, because ejbRemove calls can take a while.
          t = (int)(System.currentTimeMillis() / 1000);
        }

        // Wakes one waiter in getContextInstance so it can check the pool again after a removal.
        if (getBeanDescriptor().__waitingForInstance > 0 && objRemoved)
        {
          debug("Notifying " +getBeanDescriptor().__poolLock );
          getBeanDescriptor().__poolLock.notify();
        }
      }
    }
    finally
    {
      state.contextContainer = saved;
    }
  }

  public StatelessSessionContext getLocalContextInstance()
  {
    try
    {

      // Adapts the remote-style call for local clients by wrapping every failure in an unchecked
      // EJBException.
      return getContextInstance();
    }
    catch( RemoteException re )
    {
      throw new EJBException( re );
    }
    catch ( Throwable e )
    {
      throw new EJBException (""+e);
    }
  }

  public StatelessSessionContext getContextInstance()
    throws RemoteException
  {
    // Remaining wait in milliseconds. It is reduced after each wait, and 0 makes wait block until
    // a notify.
    long newCallTimeout = getBeanDescriptor().getCallTimeout();

    long callStart = System.currentTimeMillis();
    StatelessSessionContext ret = null;

    // Repeats until a context is obtained. A wait or an interruption only sends the caller around
    // again to re-check the pool.
    do
    {
      synchronized( getBeanDescriptor().__poolLock )
      {
        if( getBeanDescriptor().__poolCount > 0 )
        {

          // Takes the head of the list. Releases append at the tail, so the head is the context
          // that has been idle longest.
          ret = (StatelessSessionContext)getBeanDescriptor().__pool.remove( 0 );
          getBeanDescriptor().__poolCount--;
          getBeanDescriptor().__activeInstancesCount++;
          // Per-call fields are reset and the home and wrapper are bound again, because a pooled
          // context may have served the other side before.
          ret.resetFields();

          if( isRemote )
          {
            ret.remoteHome = this;
            ret.remoteWrapper = getSingletonInstance();// get the stub for this reference
          }
          else
          {
            ret.localHome = this;
            ret.localWrapper = getSingletonInstance();// get the stub for this reference
          }
        }
        else
        {
          // A maximum of 0 or less means no cap, so the branch that creates a new context is taken
          // instead.
          if(( getBeanDescriptor().getMaxInstances() > 0 ) &&
             ( getBeanDescriptor().__activeInstancesCount >= getBeanDescriptor().getMaxInstances() ) )
          {
            try
            {
              debug( "Waiting for a context instance on " + getBeanDescriptor().__poolLock );

              callStart = System.currentTimeMillis();

              getBeanDescriptor().__waitingForInstance++;

              // With a negative timeout no wait occurs and the loop re-checks at once.
              if ( newCallTimeout >= 0 )
                getBeanDescriptor().__poolLock.wait( newCallTimeout ) ;
            }
            catch( InterruptedException ie )
            {
              debug( "Caught interruptedException: " + ie.getMessage() );
            }
            finally
            {
              getBeanDescriptor().__waitingForInstance--;

              if ( getBeanDescriptor().getCallTimeout() > 0 )
              {
                // With a 5000 ms timeout and a first wait of 3000 ms, the next wait is 2000 ms. At
                // zero or below the call fails with TimeoutExpiredException.
                newCallTimeout=
                  newCallTimeout - ( System.currentTimeMillis() - callStart );

                if ( newCallTimeout <= 0 )
                  throw new TimeoutExpiredException ( "timeout expired waiting for an instance" );
              }
            }
            debug( "Wokeup from the wait" );
          }
          else
          {

            // A new context is built while __poolLock is held, so other callers block until
            // setSessionContext and callCreate finish.
            ThreadState state = ThreadState.getCurrentState();
            ret = new StatelessSessionContext();

            ContextContainer saved = state.contextContainer;
            ApplicationServerTransaction savedTx = state.transaction;

            state.contextContainer = this;
            // The caller's transaction is detached while the bean is created, and it is restored
            // in the finally block.
            state.transaction = null;

            try
            {
              if( isRemote )
              {
                ret.remoteHome = this;
                ret.remoteWrapper = getSingletonInstance();
              }
              else
              {
                ret.localHome = this;
                ret.localWrapper = getSingletonInstance();
              }

              try
              {
                ret.object  = createInstance();
              }
              catch( Throwable t )
              {

                log( "Error in createInstance", t);
                throw new OrionRemoteException( "Error in createInstance(): " + t.getMessage(), t );
              }

              try
              {

                ret.inSetContext = true;
                ret.object.setSessionContext( ret );
                ret.inSetContext = false;
              }
              catch( Throwable t )
              {
                log( "Error in setSessionContext(...)", t);
                throw new OrionRemoteException( "Error in setSessionContext(): " + t.getMessage(), t );
              }

              try
              {

                callCreate( ret );

                // The active count goes up only after callCreate succeeds, so a failed creation
                // does not use up a slot under the maximum.
                getBeanDescriptor().__activeInstancesCount++;
              }
              catch( RemoteException re )
              {
                // A RemoteException from callCreate passes through unchanged, and anything else is
                // wrapped in OrionRemoteException.
                throw re;
              }
              catch( Throwable t )
              {
                log("Error in ejbCreate()", t);
                throw new OrionRemoteException( "Error in ejbCreate(): " + t.getMessage(), t );
              }
            }
            finally
            {
              state.contextContainer = saved;
              state.transaction = savedTx;
            }
          }
        }
      }
    }
    while ( ret == null );

    // The context is now in use, so a later release will add it back to the pool.
    if ( ret != null )
      ret.setInPool(false);

    return ret;
  }

  public void releaseContextInstance( StatelessSessionContext ret )
  {
    if ( ret == null )
    {
      log ("Null context passed to releaseContextInstance ", new Exception());
      return;
    }

    // Ignores a context that is already pooled, so a double release cannot inflate the pool or
    // lower the active count twice.
    if ( ret.getInPool() )
      return;

    synchronized( getBeanDescriptor().__poolLock )
    {
      // The slot is freed before the null check, so a context whose bean was discarded still lets
      // a waiter create a replacement.
      getBeanDescriptor().__activeInstancesCount--;

      if( ret.object == null )
      {
        if( getBeanDescriptor().__waitingForInstance > 0 )
          getBeanDescriptor().__poolLock.notify();
        return;
      }

      // Restarts the idle clock that removeUnusedCache compares against the timeout.
      ret.cacheStartTime = (int)(System.currentTimeMillis() / 1000);

      getBeanDescriptor().__pool.add( ret );
      getBeanDescriptor().__poolCount++;
      ret.setInPool(true);

      if( getBeanDescriptor().__waitingForInstance > 0 )
      {

      debug( "Notifying " +  getBeanDescriptor().__poolLock );

        // Wakes only one waiter, since only one context was returned.
        getBeanDescriptor().__poolLock.notify();
      }
    }
  }

  public boolean __isLocal()
  {
    return false;
  }

   //------------------------------------------------
  public abstract StatelessSessionEJBObject getSingletonInstance();


     // ---- Begin Mbean support ---- //

   public EjbBase getMBean(String appName, String ejbModuleName,
                              String name)
   {
     // Builds a new management bean around this home on each call.
     return new StatelessSessionBean(this, appName, ejbModuleName, name);
   }
 
    // ---- End Mbean support ---- //

}
