package com.dorbevel.server.ejb;

import com.dorbevel.server.ApplicationServerTransaction;
import com.dorbevel.server.ContextContainer;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.ejb.deployment.BeanDescriptor;
import com.dorbevel.server.ejb.deployment.ContainerManagedField;
import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;
import com.dorbevel.server.ejb.deployment.ExposableBeanDescriptor;
import com.dorbevel.server.http.HttpDateFormat;
import com.dorbevel.util.ExternalComparator;
import com.dorbevel.util.ExternalHashSet;
import com.dorbevel.util.SystemUtils;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.ejb.EJBException;
import javax.ejb.EJBObject;
import javax.ejb.EntityBean;
import javax.ejb.FinderException;
import javax.transaction.SystemException;

import oracle.oc4j.admin.management.callbackinterfaces.EntityBeanCallBackIf;
import oracle.oc4j.admin.management.mbeans.EjbBase;

public abstract class EntityEJBHome extends AbstractEJBHome implements ExternalComparator, EntityContainer, EntityBeanCallBackIf {

  /**
	 *  Constructor for the EntityEJBHome object
	 */
  public EntityEJBHome () {
  }

  public static final boolean DEBUG_EJB_CHANGES = SystemUtils.getSystemBoolean ("ejb.debug.state", false);
  
  public static final boolean DEBUG_EJB_CACHE = SystemUtils.getSystemBoolean ("ejb.cache.debug", false);

  /**
   * The set is given this home as its ExternalComparator.
   */
  public ExternalHashSet instances = new ExternalHashSet (this);
  public DataSourceConnectionContainer dataSourceContainer;

  private boolean hasExclusiveWriteAccess = true;

  protected int clusteringSchema = 1;
  /**
   * The next-check times are in seconds since the epoch, stored as int.
   */
  protected int instanceCacheTimeoutNextCheck;	// Time when the cache should be cleaned up the next time..
  /**
   * This default is replaced by setCacheCheckInterval.
   */
  protected int instanceCacheTimeout = 60;	// interval (timeout) of cache (sec)
  protected int poolCacheTimeoutNextCheck;
  private IdentityGenerator identityGenerator;

	/**
	 * This method creates the minimum number of instances to be maintained 
	 * in the pool. The minimum instances to be created is provided by the 
	 * bean descriptor. 
	 * The instances created is simply added into the pool.
	 */
  public void createMinInstances	(
    ) {
		getBeanDescriptor().__minimumPool = getBeanDescriptor().getMinInstances ();

		if (getBeanDescriptor().getMinInstances () > 0)
      synchronized (getBeanDescriptor().__poolLock) {
				// The number created makes pooled plus active reach the minimum. With min 10, 3
				// pooled and 4 active, 3 are created. At or above the minimum, nothing is created.
				int noOfMinInstance = getBeanDescriptor().getMinInstances () - (getBeanDescriptor().__pool.size () + getBeanDescriptor().__activeInstancesCount);
				for (int i = 0; i < noOfMinInstance; i++) {
					// A failure is logged and the loop goes on, so the pool may end up below the
					// minimum.
					try {
						DorbevelEntityContext context = createContextInstance ();
						context.object.setEntityContext (context);
						context.cacheStartTime = (int) (System.currentTimeMillis () / 1000);
						getBeanDescriptor().__pool.add (context);
						getBeanDescriptor().__poolCount++;
						context.setInPool (true);
					}catch (Throwable t) {
						log ("Error in createMinInstances", t);
						debug ("Caught Exception in createMinInstances: " + t.getMessage ());
					}
				}
      }
  }

  public boolean hasExclusiveWriteAccess	(
    ) {
    return hasExclusiveWriteAccess;
  }

  public void setHasExclusiveWriteAccess	(
      boolean access
    ) {
    hasExclusiveWriteAccess = access;
  }

	/**
	 *  Removes unused entity instances from the cache and unused bean
	 *  context instances from the pool.
	 *
	 * @param  all If true removes all unused instances, regardless of timeouts
	 */
  public void removeUnusedCache	(
  		boolean all
 		) {
		int currentTime = (int) (HttpDateFormat.currentTimeMillis () / 1000);

    int i;

		ThreadState state = ThreadState.getCurrentState ();
		ContextContainer previousContainer = state.contextContainer;
    // While callbacks run, the thread's container is this home; it is restored in finally on every
    // exit.
    try {
      state.contextContainer = this;

      removeUnusedBeanPool (all);

      // A sweep runs when forced, or when the timeout is positive and the next check time has
      // passed.
      if (all || ((instanceCacheTimeout > 0) && (instanceCacheTimeoutNextCheck < currentTime))) {
        instanceCacheTimeoutNextCheck = currentTime + instanceCacheTimeout;

        // Candidates are gathered while holding the lock on instances and are removed afterwards,
        // outside the iteration and outside that lock.
        List itemsToRemove = new ArrayList ();

        
        synchronized (instances) {
          for (Iterator iterator = instances.iterator (); iterator.hasNext ();) {
            EntityEJBObject object = (EntityEJBObject) iterator.next ();
            // used works as an aging counter: a non-forced sweep lowers it by one, and only an
            // object already at zero and not in a call is collected. An object with used 2
            // survives two sweeps and goes on the third.
            if ((object.used > 0) && (! all))
              object.used--;
            else if (! object.isInCall ())
              itemsToRemove.add (object);
          }
        }
        
        try {
          for (i = 0; i < itemsToRemove.size (); i++) {
            EntityEJBObject object = (EntityEJBObject) itemsToRemove.get (i);
            try {
              // isInCall is checked again because a call may have started after the object was
              // collected.
              if (! object.isInCall ())
                object.removeFromCache (false, true);
            } catch (Throwable t) {
              log ("Error in ejbPassivate", t);
            }
          }
        } finally {
          state.contextContainer = previousContainer;
        }
      }
    } finally {
      state.contextContainer = previousContainer;
    }
  }

  public DorbevelEntityContext getLocalContextInstance (
      ThreadState state
  ) {
    try {
      return getContextInstance (state);
    } catch (RemoteException e) {
      throw new EJBException (e);
    }
  }

  protected DorbevelEntityContext createContextInstance	(
    ) {
    return new DorbevelEntityContext (this, createInstance ());
  }

	/**
	 * This method is used to retrive an instance of the bean's context from the
	 * pool.
	 * It creates the bean's instance if the pool is empty.
	 * Creates an Instance of the context and sets it to the bean.
	 * Waits for a released instance when the maximum instance count is reached.
	 *
	 * @return The contextInstance value
	 * @exception  RemoteException
	 */
  public DorbevelEntityContext getContextInstance (
      ThreadState state
    ) throws RemoteException {
		long newCallTimeout = getBeanDescriptor().getCallTimeout ();
    long startTime = System.currentTimeMillis ();

    while (true) {

      DorbevelEntityContext context;
	
      synchronized (getBeanDescriptor().__poolLock) {
        // A pooled context is reused: its fields are reset, it is bound to this home on the remote
        // or local side, and the bean state is reset.
        if (getBeanDescriptor().__poolCount > 0) {
          context = (DorbevelEntityContext) getBeanDescriptor().__pool.remove (0);
          getBeanDescriptor().__poolCount--;
          getBeanDescriptor().__activeInstancesCount++;

          context.resetFields ();

          if (isRemote)
            context.remoteHome = this;
          else
            context.localHome = this;

          resetState (context.object);
        } else {
          // The limit applies only when maxInstances is positive. It counts active contexts, not
          // pooled ones.
          if ((getBeanDescriptor().getMaxInstances () > 0) && (getBeanDescriptor().__activeInstancesCount >= getBeanDescriptor().getMaxInstances ())) {
            try {
              debug ("Waiting for a context instance on " + getBeanDescriptor().__poolLock);
              // After each wait, the remaining time is reduced by the length of this wait. With a
              // timeout of 5000 ms and waits of 3000 ms and 2000 ms it reaches 0, and
              // TimeoutExpiredException is thrown. A call timeout of 0 waits with no limit and
              // never times out here.
              startTime = System.currentTimeMillis ();
              getBeanDescriptor().__waitingForInstance++;
              if (newCallTimeout >= 0)
                getBeanDescriptor().__poolLock.wait (newCallTimeout);
            } catch (InterruptedException e) {
              debug ("Caught interruptedException: " + e.getMessage ());
            } finally {
              getBeanDescriptor().__waitingForInstance--;
              if (getBeanDescriptor().getCallTimeout () > 0) {
                newCallTimeout = newCallTimeout - (System.currentTimeMillis () - startTime);
                if (newCallTimeout <= 0)
                  throw new TimeoutExpiredException ("timeout expired waiting for an instance");
              }
            }
            debug ("Wokeup from the wait");
            // The pool is checked again from the top, since another thread may already have taken
            // the released context.
            continue;
          }

          context = createContextInstance ();

		  // setEntityContext runs with no transaction. The previous container and transaction are
		  // restored even if it throws, and in that case the active count is not raised.
		  ContextContainer previousContainer = state.contextContainer;
		  ApplicationServerTransaction previousTransaction = state.transaction;
          try {
			state.transaction = null;
            context.inSetContext = true;
            context.object.setEntityContext (context);
            context.inSetContext = false;
          } finally {
            state.contextContainer = previousContainer;
            state.transaction = previousTransaction;
          }

          getBeanDescriptor().__activeInstancesCount++;
        }
      }
      if (context != null) {
        context.setInPool (false);
      }
      return context;
    }
  }

	/**
	 * This method simply adds the bean's context instance to the pool;
	 * If the context is already inside the pool then it will be ignored.
	 * 
	 * @param  context The DorbevelEntityContext instance being passed by 
	 * the respective EntityEJBObject class
	 */
  public void releaseContextInstance (
      DorbevelEntityContext context
    ) {
    if (context == null) {
      log ("Null context passed to releaseContextInstance ", new Exception ());
      return;
    }
    // An already pooled context is ignored, so the pool never holds it twice and the counts stay
    // consistent.
    if (context.getInPool ())
    	return;

		// A context still hooked on the other wrapper stays out of the pool.
		synchronized (context) {
			// The wrapper for this home's side must already be cleared, which passivateAndRelease
			// does; a wrapper still set there is an InternalError.
			if (isRemote) {
				if (context.remoteWrapper != null)
					throw new InternalError ("Context wrapper werent nulled");
				if (context.localWrapper != null)
					return; // Someone links us again an hooked us
                    // on the local-wrapper.
                    // It is a legal call,
                    // so simple return..
			} else {
				if (context.localWrapper != null)
					throw new InternalError ("Context wrapper werent nulled");
				if (context.remoteWrapper != null)
					return; // Someone links us again an hooked us
                    // on the remote-wrapper..
                    // It is a legal call
                    // so simple return..
			}
		}
    synchronized (getBeanDescriptor().__poolLock) {
      getBeanDescriptor().__activeInstancesCount--;
      // cacheStartTime marks the age that removeUnusedBeanPool compares against the pool cache
      // timeout.
      context.cacheStartTime = (int) (System.currentTimeMillis () / 1000);
      getBeanDescriptor().__pool.add (context);
      getBeanDescriptor().__poolCount++;
			context.setInPool (true);

      // One released context serves one waiter, so only one thread is notified, and only if a
      // thread is waiting.
      if (getBeanDescriptor().__waitingForInstance > 0) {
        debug ("Notifying " + getBeanDescriptor().__poolLock);
        getBeanDescriptor().__poolLock.notify ();
      }
    }
	}

	/** Passivates or Removes the BeanContext and Releases it into the pool. 
	 * If the context is not hooked to the wrapper of this home,
	 * nothing happens.
	 * @param	context The DorbevelEntityContext instance to be passivated or removed
	 * @param	destroy true destroys the bean, false else.
	 */
  public void passivateAndRelease	(
      DorbevelEntityContext context,
  		boolean destroy
    ) {
    // This only acts when the context is hooked to the wrapper of this home's side.
    if (isRemote) {
      if (context.remoteWrapper == null)
        return;
    } else {
      if (context.localWrapper == null)
        return;
    }

    try {
      if (DEBUG_EJB_CHANGES) {
        System.out.println ("Entity " + context.getPrimaryKey () + " " + (destroy ? "destroyed" : "passivated"));
        new Throwable ().printStackTrace ();
      }

      if (destroy)
        context.object.ejbRemove ();
      else
        context.object.ejbPassivate ();

    } catch (Throwable t) {
      // When a callback fails, the bean is dropped, the context is not returned to the pool, and
      // any current transaction is marked rollback-only.
      if (isRemote)
        context.remoteWrapper = null;
      else context.localWrapper = null;
      context.object = null;

      log (destroy ? "Error in ejbRemove" : "Error in ejbPassivate", t);

      synchronized (getBeanDescriptor().__poolLock) {
        // Once per context, as in releaseContextInstance: not while the other side holds it.
        if ((isRemote ? context.localWrapper : context.remoteWrapper) == null)
          getBeanDescriptor().__activeInstancesCount--;
        if (getBeanDescriptor().__waitingForInstance > 0)
          getBeanDescriptor().__poolLock.notify ();
      }

      ThreadState state = ThreadState.getCurrentState ();
      if (state.transaction != null)
        try {
          state.transaction.setRollbackOnly (destroy ? "Error in ejbRemove" : "Error in ejbPassivate: " + t, t);
        } catch (SystemException e) {
        }

      return;
    } finally {
      // The finally block runs on every path, including the failure return. It always detaches and
      // clears this side's wrapper, which releaseContextInstance requires.
      if (isRemote) {
        if (context.remoteWrapper != null)
          ((EntityEJBObject)context.remoteWrapper).setEntityBean (null);
        context.remoteWrapper = null;
      } else {
        if (context.localWrapper != null)
          ((EntityEJBObject)context.localWrapper).setEntityBean (null);
        context.localWrapper = null;
      }
    }

    releaseContextInstance (context);
  }

	/**
	 * This method adds a EntityEJBObject instance to the instances set.
	 * If the cache is full, unused instances are removed first.
	 * @param  object  EntityEJBObject instance being added to the instance set
	 */
  public void addInstance	(
      EntityEJBObject object
    ) {
    // This applies only when maxInstances is above 2, with cache and pool counted together. At
    // most six non-forced sweeps run, and each is still bound by its timeout checks. The object is
    // added even if the total stays at or above the limit.
    if ((getBeanDescriptor().getMaxInstances () > 2) && ((instances.size () + getBeanDescriptor().__poolCount) >= getBeanDescriptor().getMaxInstances ())) {
      for (int i = 5; i >= 0 && (instances.size () + getBeanDescriptor().__poolCount) >= getBeanDescriptor().getMaxInstances (); i --) {
        removeUnusedCache (false);
      }
    }

    if (DEBUG_EJB_CACHE)
      System.out.println (bindingPath + ": adding entity " + object + " to cache");

    instances.add (object);
  }

	/**
	 * This method removes a EntityEJBObject instance from the instances set.
	 * @param  object  EntityEJBObject instance being removed from the instance set
	 */
  public void removeInstance	(
      EntityEJBObject object
    ) {
    // The cached entry must be this very object, not just one that compares equal.
    if (instances.get (object) != object)
      throw new InternalError ("Illegal removing from cache of " + object + ", cache contains: " + instances + ", retrieved instance '" + instances.get (object) + "' != '" + object + "'");

    if (DEBUG_EJB_CACHE) {
      System.out.println (bindingPath + ": removing entity " + object + " from cache");
      new Throwable ().printStackTrace ();
    }

    instances.remove (object);
  }

	/**
	 * Interface method, to be overridden in the respective 
	 * EntityEJBHome classes
	 */
  protected abstract EntityBean createInstance	(
    );

	/**
	 * Interface method, to be overridden in the respective 
	 * EntityEJBHome classes
	 * 
	 * @param  bean  the bean whose state is reset
	 */
  protected abstract void resetState	(
      EntityBean bean
    );

	/**
	 * Interface method, to be overridden in the respective
	 * EntityEJBHome classes
	 * 
	 * @param  primaryKey
	 * @return                 the EJB object for the primary key
	 * @exception  EJBException
	 * @exception  FinderException
	 */
  public abstract EJBObject getEJBObject	(
      Object primaryKey
    ) throws EJBException, FinderException, RemoteException;

  public Set getInstances	(
      // For enumerating the instances..
    ) {
    return instances;
  }

  public void setContainer	(
      EJBContainer container,
      EJBPackageDeployment ejbPackage,
      Map roleMappings,
      int clusteringSchema
    ) {
    super.setContainer (container, ejbPackage, roleMappings);
    this.clusteringSchema = clusteringSchema;
  }

  /**
   * name is a colon-separated path. The first token is a container-managed field of the bean whose
   * home wrapper class is this class, and each later token is a nested property field, e.g.
   * "address:city". A missing child throws. With no matching descriptor the result is null.
   */
  protected FieldPersistenceManager getFieldPersistenceManager (
      String name
    ) {
    try {
      List beans = ejbPackage.getPackage ().getBeans ();

      for (int i= 0; i < beans.size (); i++) {
        BeanDescriptor descriptor = (BeanDescriptor)beans.get (i);
        if ((descriptor instanceof ExposableBeanDescriptor) &&
            getClass ().getName ().equals (((ExposableBeanDescriptor)descriptor).getHomeWrapperClassName ())) {

          EntityBeanDescriptor entity = (EntityBeanDescriptor)descriptor;
          ContainerManagedField field = null;
          for (StringTokenizer tokenizer = new StringTokenizer (name, ":"); tokenizer.hasMoreTokens ();) {
            String token = tokenizer.nextToken ();
            if (field == null)
              field = entity.getContainerManagedField (token, entity);
            else {
              ContainerManagedField parent = field;
              field = field.getPropertyField (token);
              if (field == null)
                throw new RuntimeException ("Field '" + parent.getName () + "' does not have a child named '" + token + "'");
            }
          }

          return field.getPersistenceManager ();
        }
      }

      return null;
    } catch (InstantiationException e) {
      throw new RuntimeException ("Instantiation error: " + e.getMessage ());
    }
  }

  /**
   * cacheCheckInterval, in milliseconds, becomes the smaller positive timeout of the two, both
   * given in seconds. With instance 60 and pool 30 it is 30000. When neither is positive it is
   * left unchanged.
   */
  public void setCacheCheckInterval () {
    int poolCacheTimeout = getBeanDescriptor().getPoolCacheTimeout ();
    instanceCacheTimeout = ((EntityBeanDescriptor)getBeanDescriptor()).getInstanceCacheTimeout ();

    if (instanceCacheTimeout > 0)
      cacheCheckInterval = instanceCacheTimeout * 1000L;

    if (((instanceCacheTimeout <= 0) && (poolCacheTimeout > 0)) ||
        ((poolCacheTimeout < instanceCacheTimeout) && (poolCacheTimeout > 0)))
      cacheCheckInterval = poolCacheTimeout * 1000L;
  }

  public static final long getCurrentTime () {
    return HttpDateFormat.currentTimeMillis ();
  }

	/**
	 * A function to remove any unused Entity bean context instance from the pool.
	 */
  protected void removeUnusedBeanPool (
      boolean all
    ) {

    debug ("In removeUnsedBeanPool; all = " + all);
    int currentTime = (int) (HttpDateFormat.currentTimeMillis () / 1000);

    int instanceToBeRemoved = 0;
    DorbevelEntityContext instanceFromPool;


	ThreadState state = ThreadState.getCurrentState ();
	ContextContainer previousContainer = state.contextContainer;
    try {
      state.contextContainer = this;

      if (all || ((getBeanDescriptor().getPoolCacheTimeout () > 0) && (poolCacheTimeoutNextCheck < currentTime))) {
        poolCacheTimeoutNextCheck = currentTime + getBeanDescriptor().getPoolCacheTimeout ();

        synchronized (getBeanDescriptor().__poolLock) {
          // Unless all is set, minInstances contexts are kept. With 8 pooled and a minimum of 3,
          // at most 5 are removed, and only those older than the pool cache timeout.
          instanceToBeRemoved = getBeanDescriptor().__pool.size () - (all ? 0 : getBeanDescriptor().getMinInstances ());
	
          boolean isRemoved = false;
          // i advances only when an entry stays, because removing one shifts the later entries
          // down. An entry whose unsetEntityContext fails stays in the pool.
          for (int i = 0; i < getBeanDescriptor().__pool.size () && instanceToBeRemoved > 0;) {
            instanceFromPool = (DorbevelEntityContext) getBeanDescriptor().__pool.get (i);
            if (all || (currentTime - instanceFromPool.cacheStartTime >= getBeanDescriptor().getPoolCacheTimeout ())) {
              try {
				instanceFromPool.object.unsetEntityContext ();

			getBeanDescriptor().__pool.remove (i);
  	  		getBeanDescriptor().__poolCount--;
              	instanceToBeRemoved--;
					isRemoved = true;
              } catch (Throwable t) {
                i++;
                log ("Error in unsetEntityContext", t);
              }
            } else
              i++;

            // Refresh the current time for the next pooled instance.
            currentTime = (int) (System.currentTimeMillis () / 1000);
          }
          // One waiting thread is woken only if something was removed.
          if (getBeanDescriptor().__waitingForInstance > 0 && isRemoved) {
	          debug ("Notifying " + getBeanDescriptor().__poolLock);
  	        getBeanDescriptor().__poolLock.notify ();
          }
        }
      }
    } finally {
      state.contextContainer = previousContainer;
    }
  }

  public IdentityGenerator getIdentityGenerator	(
    ) {
    // The generator is created on first use and reused after that.
    if(identityGenerator == null) {
      identityGenerator = new DefaultIdentityGenerator(container);
    }

    return identityGenerator;
  }

  public boolean __isLocal	(
    ) {
    return false;
  }

  public abstract EntityEJBObject createBeanWrapperInstance	(
      DorbevelEntityContext context,
      boolean remote
    );

  public AbstractEJBObject getOneToOneOwnerFor(String _beanName, Object _pk, ApplicationServerTransaction _tx) {
    return null;
  }
    
    
  public EjbBase getMBean	(
      String appName,
      String ejbModuleName,
      String name
    ) {
    return new oracle.oc4j.admin.management.mbeans.EntityBean (this, appName, ejbModuleName, name);
  }
}
