/*
 * Tracks, for one JTA transaction, which bean wrappers, created and removed entities, and database
 * connections take part in it, and drives them through the Synchronization callbacks. Beans join
 * through registerBean and the add*Entity methods. Connections come from getLocalConnection, which
 * keeps one DataSourceConnection per container in a flat pair table. beforeCompletion takes the
 * success path when the status is not marked for rollback: session callbacks, prepare of
 * delayed-update entities, then removal of removed entities. Otherwise it takes the rollback path,
 * which removes created entities; both paths end by flushing statements. afterCompletion then
 * closes every connection and ends the transaction on each wrapper, and several methods cast this
 * object to ApplicationServerTransaction.
 */
package com.dorbevel.server;

import com.dorbevel.server.ejb.AbstractEJBHome;
import com.dorbevel.server.ejb.AbstractEJBObject;
import com.dorbevel.server.ejb.DataSourceConnection;
import com.dorbevel.server.ejb.DataSourceConnectionContainer;
import com.dorbevel.server.ejb.EntityContextID;
import com.dorbevel.server.ejb.EntityEJBObject;
import com.dorbevel.server.ejb.DorbevelEntityContext;
import com.dorbevel.server.ejb.StatefulSessionEJBObject;
import com.dorbevel.server.rmi.OrionRemoteException;
import com.dorbevel.sql.DriverManagerDataSource;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.ejb.EJBException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;

/**
 *  Tracks the bean instances, created/removed entities and database
 *   connections taking part in a transaction, and prepares and
 *   releases them when the transaction completes.
 */
public class
  ApplicationServerTransactionSynchronization
  implements  Synchronization
{

    /**
     * Number of container/connection pairs the table first has room for; the table is allocated as
     * INITIAL_AMOUNT*2 = 4 slots because each pair takes two.
     */
    public static final int INITIAL_AMOUNT = 2;

    /**
     * JTA transaction whose status picks the commit or rollback paths; beforeCompletion,
     * freeResources and endTransaction call getStatus on it, so it must be set first.
     */
    private Transaction
    transaction;

    /*
     * an array of us:
     *    [00]   DataSourceConnectionContainer
     *    [01]   DataSourceConnection
     *    ...
     */
    private Object[] connections;
    /**
     * Counts pairs, not slots: pair i sits at slots 2i and 2i+1, so with three pairs the third
     * connection is at index 5.
     */
    private int      connectionsLength;

    /** bean instances registered with this transaction. */
    private int beanCount;
    /**
     * Only the first beanCount slots are live; removal moves the last entry into the gap, so
     * registration order is not kept. Starts at length 2 and doubles when full.
     */
    private AbstractEJBObject[] beans;
  
    /*
     * When entity beans are created in a transaction,
     *   they are here, so that they can be removed from
     *   the cache
     */
    private List createdEntities;
  
  
    /*
     * When entity beans are removed in a transaction,
     *    they are here, so that they can be removed
     *    from the cache
     **/
    private List removedEntities;
  

    /**
     * Passed to endTransaction and removeAfterTransaction on the wrappers; it is the state given
     * at construction, not necessarily the calling thread's.
     */
    protected ThreadState threadState;

    /**
     * Set once by callSessionBeforeCompletion and never reset; prepareComponentsSuccess calls
     * beforeCompletion on session beans without consulting it.
     */
    private boolean sessionBeforeCompletionCalled;


    /**
     * Gates the debug(String) calls, which print to standard output.
     */
    public static boolean DEBUG = false;

    public ApplicationServerTransactionSynchronization(ThreadState ts) {
        threadState = ts;
    }

    /**
     * Re-points the transaction field of every registered bean and of every created and removed
     * entity at this object. For an instance that is not an ApplicationServerTransaction nothing
     * changes.
     */
    public synchronized void handleResume()
    {
        if(this instanceof ApplicationServerTransaction)
        {
            ApplicationServerTransaction atx = (ApplicationServerTransaction)this;

            for(int i=0;i<beanCount;i++)
            {
                beans[i].transaction=atx;
            }
            if(createdEntities!=null)
            {
                for(int i=0;i<createdEntities.size();i++)
                {
                    ((EntityEJBObject)createdEntities.get(i)).transaction=atx;
                }
            }
            if(removedEntities!=null)
            {
                for(int i=0;i<removedEntities.size();i++)
                {
                    ((EntityEJBObject)removedEntities.get(i)).transaction=atx;
                }
            }
        }
    }


    /**
     * Must be called before any completion path runs, since those read the status of this
     * transaction.
     */
    public void setTransaction(Transaction x)
    {
        transaction = x;
    }
    /**
     * Compares by identity (==), not equals, so two distinct but equal wrappers are both kept; the
     * linear scan makes each add cost the current list size.
     */
    private void addToArrayListNoDup(ArrayList _al, Object _o)
    {
        for (int i = 0; i < _al.size(); i++)
        {
            if (_al.get(i) == _o)
            {
                // dup found, return
                return;
            }
        }
        _al.add(_o);
    }

    /**
     * Closes all connections first, then gathers each wrapper once (registered beans plus the
     * wrappers listed in entity contexts), and only then ends the transaction on them. Counts are
     * reset in the finally block whatever fails.
     */
    protected synchronized void freeResources()
    {
        // These are the wrappers that are used during this transaction;
        //   their transactions are ended only after all beans have been processed
        ArrayList wrappers = new ArrayList();

        if (DEBUG)
            debug("freeResources(): begin");

        try {
            try {
                // Read once; any status other than STATUS_ROLLEDBACK, including an unknown one,
                // closes the connections with false.
                boolean rollback = transaction.getStatus() == Status.STATUS_ROLLEDBACK;

                // Each close is tried on its own, so one failing connection is logged and the rest
                // are still closed.
                for( int i=0; i < connectionsLength; i++ ) {
                    try {
                        ((DataSourceConnection)connections[(i * 2) + 1]).close(rollback);
                    } catch(Throwable t) {
                        log("Error freeing connection after TX", t);
                    }
                }

                for( int i=0; i < beanCount; i++ ) {
                    try {
                        if (beans[i] != null)
                            {
                            // force all beans to be delisted
                            addToArrayListNoDup(wrappers, beans[i]);
                            // Diagnostic output only, printed when DriverManagerDataSource
                            // debugging is on and the transaction is neither committed nor rolled
                            // back.
                            if (DriverManagerDataSource.DEBUG) {
                                if (transaction.getStatus() != Status.STATUS_COMMITTED &&
                                    transaction.getStatus() != Status.STATUS_ROLLEDBACK ){
                                String thrInfo = Integer.toString(ThreadState.getCurrentState().id);
                                String ss = "THR(" + thrInfo + ") currentMillTime(" + System.currentTimeMillis() +
                                            ") conn(" + "NA" + ") bean_tx_info " +
                                            ApplicationServerTransaction.getStatusName(transaction.getStatus());
                                System.out.println(ss);
                                }}
                            if(beans[i] instanceof EntityEJBObject)
                                {
                                // make sure that the canBeReleased flag is reset
                                DorbevelEntityContext ctx = ((EntityEJBObject)beans[i]).context;
                                if (ctx != null)
                                    {
                                    // The context's wrapper list is copied into wrappers before
                                    // being cleared, so those wrappers still get endTransaction
                                    // below.
                                    int wrapListSize = ctx.wrapList.size();
                                    for(int j=0; j < wrapListSize; j++)
                                        {
                                        addToArrayListNoDup(wrappers, ctx.wrapList.get(j));
                                    }
                                    ctx.wrapList.clear();
                                    ctx.canBeReleased = true;
                                        }
                                }
                            }
                    } catch(Throwable t) {
                        // A failure on one bean is recorded and logged through its home, and the
                        // loop goes on with the next bean.
                        addException(t);

                        beans[i].getEJBHome_X().log("Error while delisting bean from TX", t);
                    }
                }

                // Runs after the loop so that a wrapper reachable both as a bean and through a
                // context is ended once, after all delisting.
                endTransaction(wrappers);
            }
            catch(SystemException se)
            {
                // A SystemException from getStatus skips the remaining work including
                // endTransaction, yet the finally block still zeroes the counts.
                se.printStackTrace(System.out);
            }
            finally
            {
                // Only the counts are reset; array slots keep their old references until later
                // registrations overwrite them, and the connection table keeps its size.
                connectionsLength = 0;

                beanCount = 0;

                if (DEBUG)
                    debug("freeResources(): end");

            }
        }
        catch (Exception _e)
        {
            _e.printStackTrace();
        }

    }

    /**
     * The committed flag passed to each wrapper is true only for STATUS_COMMITTED, and the status
     * is read again for each wrapper. A failing wrapper is recorded and logged, and the rest are
     * still ended.
     */
    private synchronized void endTransaction(ArrayList wrappers)
    {
        AbstractEJBObject wrapper = null;
        for(int i=0; i < wrappers.size(); i++)
        {
            try
            {
                wrapper = (AbstractEJBObject)wrappers.get(i);
                wrapper.endTransaction(threadState,
                                       transaction.getStatus()
                                       == Status.STATUS_COMMITTED);
            } catch(Throwable t) {
                addException(t);
                wrapper.getEJBHome_X().log("Error while delisting bean from TX", t);
            }
        }
    }

  /**
   * Removes the first identical entry by moving the last one into its slot: with [A,B,C] and count
   * 3, removing A leaves [C,B,null] and count 2. An absent bean leaves everything unchanged.
   */
  public synchronized void removeBean(AbstractEJBObject bean)
  {
    for (int i=0; i < beanCount; i++)
    {
      if (beans[i] == bean)
      {
        beans[i] = beans[--beanCount];
        beans[beanCount] = null;

        return;
      }
    }
  }

    /**
     * Finds a registered entity by primary key equality and classNmX, returning null when its
     * caching is off and otherwise joining it to this transaction. Exceptions raised while
     * checking a bean are swallowed and the search moves on, so a null pk yields null.
     */
    public synchronized AbstractEJBObject getCachedEntityObject(final String classNmX, final Object pk)
    {
        for(int i = 0; i < beanCount; i++)
        {
            try
            {
                AbstractEJBObject bean = beans[i];

                // bean type 1 is an entity bean
                if((bean.beanType == AbstractEJBObject.BEANTYPE_ENTITY) &&
                   pk.equals(bean.getPrimaryKey_X()) &&
                   classNmX.equals(bean.classNmX))
                {
                    if(bean.isCachingOff())
                    {
                        return null;
                    }
                    try
                    {
                        // If the cast fails, the exception is printed and the bean is still
                        // returned with its transaction field unchanged.
                        bean.transaction = (ApplicationServerTransaction)this;
                    } catch(Exception e)
                    {
                        System.out.println("the following SHOULD NOT happen");
                        e.printStackTrace(System.out);
                    }

                    return bean;
                }

            } catch(Exception e) { }
        }

        return null;
    }

    /**
     * The wrapper of the remote (else the local) view of the entity of that context id that this
     * transaction holds, joined to this transaction; null when it holds none, or when the
     * entity's caching is off.
     */
    public synchronized AbstractEJBObject getCachedEntityObject(EntityContextID contextID, boolean remote)
    {
        // The first match in array order wins; because removal reorders the array, that is not
        // necessarily the earliest registered.
        for(int i = 0; i < beanCount; i++)
        {
            if((beans[i] instanceof EntityEJBObject) && beans[i].isRemote == remote &&
               contextID.equals(((EntityEJBObject)beans[i]).getContextID()))
            {
                if(beans[i].isCachingOff())
                    return null;
                beans[i].transaction = (ApplicationServerTransaction)this;
                return beans[i];
            }
        }

        return null;
    }

    /**
     * Writes the state of the entities of this transaction that delay their updates until commit,
     * as the commit's prepare does, so that a finder's select sees it.
     */
    public void invokePrepareOnEntityBeans()
        throws javax.transaction.xa.XAException
    {
        AbstractEJBObject[] entities;
        // The live part of the array is copied under the lock so the prepare calls below run
        // without holding this monitor; beans registered during them are not in the snapshot.
        synchronized(this)
        {
            entities = new AbstractEJBObject[beanCount];
            // beans is still null before the first registration; beanCount is then 0, so the
            // snapshot is empty.
            if(beans != null)
                System.arraycopy(beans, 0, entities, 0, beanCount);
        }
        for(int i = 0; i < entities.length; i++)
        {
            if((entities[i] instanceof EntityEJBObject) && !entities[i].isCachingOff() &&
               ((EntityEJBObject)entities[i]).getDelayUpdatesUntilCommit())
                ((EntityEJBObject)entities[i]).prepare((ApplicationServerTransaction)this);
        }
        // Sends the prepared writes on every enlisted connection, so they reach the database
        // before the finder's query.
        flushStatements();
    }

    /**
     * Delegates to getCachedContextInstance(home, pk) and turns every Throwable into null, so a
     * caller cannot tell "not held" from a failed lookup.
     */
    public DorbevelEntityContext getCachedLocalContextInstance(AbstractEJBHome home,
                                                               Object pk)
    {
        DorbevelEntityContext result = null;

        try
        {
            result = getCachedContextInstance(home,pk);
        } catch(RemoteException e)
        {}
        catch(Throwable e)
        {}

        return result;
    }

    /**
     * The context of the entity bean of that context id that this transaction holds, or null.
     */
    public DorbevelEntityContext getCachedContextInstance(EntityContextID contextID)
    {
        // Unlike getCachedEntityObject, this ignores the remote flag and caching, and does not
        // join the bean to this transaction.
        for(int i = 0; i < beanCount; i++)
        {
            if((beans[i] instanceof EntityEJBObject) && contextID.equals(((EntityEJBObject)beans[i]).getContextID()))
                return ((EntityEJBObject)beans[i]).context;
        }

        return null;
    }

    /**
     * Matches an entity bean by primary key plus application, ejb-jar and bean names. Exceptions
     * are not caught here, so a null pk raises NullPointerException at the first entity bean.
     */
    public DorbevelEntityContext getCachedContextInstance(AbstractEJBHome home, Object pk)
    throws RemoteException
    {
        for(int i = 0; i < beanCount; i++)
        {
            AbstractEJBObject bean = beans[i];

            // bean type 1 is an entity bean
            if((bean.beanType == AbstractEJBObject.BEANTYPE_ENTITY) &&
                pk.equals(bean.getPrimaryKey_X()) &&
                home.getAppName().equals(bean.getAppName()) &&
                home.getEjbJarName().equals(bean.getEjbJarName()) &&
                home.getBeanName().equals(bean.getBeanName()))
            {
                return  ((EntityEJBObject)bean).context;
            }
        }

        return null;
    }

    /**
     * Does nothing in this class.
     */
    public void freeCachedContextInstance(DorbevelEntityContext context)
    {
    }

    /**
     * Called before registering beans or handing out connections; here it never throws, so only an
     * overriding version can refuse work with RollbackException.
     */
    protected void
        checkStatus( boolean _rollback)
        throws RollbackException
    {
    }

    /**
     * Maps a RollbackException to false, the same value used for a duplicate or a failed
     * afterBegin, so false does not say which happened.
     */
    public synchronized boolean registerBeanUnchecked(AbstractEJBObject _bean)
        {
        try
            {
            return registerBean(_bean);
        }
        catch (RollbackException e)
            {
            return false;
        }
    }

    public synchronized boolean registerBean(AbstractEJBObject _bean)
        throws RollbackException
    {
        // Checks for an identical registered instance by default.
        return(registerBean_X(_bean, true));
    }

    public synchronized boolean registerBean(AbstractEJBObject _bean, boolean _unique)
        throws RollbackException
    {
        return(registerBean_X(_bean, _unique));
    }

    /**
     * Registers a bean, growing the array as needed, and returns false when the bean is already
     * present (with _unique) or when a stateful session bean's afterBegin fails.
     */
    public synchronized boolean registerBean_X(AbstractEJBObject _bean, boolean _unique)
        throws RollbackException
    {
        try
        {

            if (DEBUG)
                debug("registerBean_X(bean, checkDuplicate): begin");

            checkStatus(false);

            if (beans == null)
            {
                // Initial capacity 2; the growth step below doubles it to 4, 8 and so on as
                // beanCount reaches the length.
                beans = new AbstractEJBObject[2];
            }
            if (_bean == null)
            {
                throw new NullPointerException("Bean instance was null");
            }
            // Duplicates are detected by identity, so with _unique false the same wrapper can be
            // stored twice.
            if (_unique)
            {
                // check for duplicates, if already exists just return
                for (int i = 0; i < beanCount; i++)
                {
                    if(beans[i] == _bean)
                    {
                        return false;
                    }
                }
            }

            if (DEBUG)
                debug("registered bean ", _bean);

            // afterBegin runs before the bean is stored. If it throws, the transaction is marked
            // rollback-only, the bean's transaction is cleared and the bean is not added.
            if(_bean instanceof StatefulSessionEJBObject)
            {
                try
                {
                    ((StatefulSessionEJBObject)_bean).afterBegin();
                } catch(Throwable t)
                {
                    System.out.println("error in trying to execute after begin");
                    t.printStackTrace();
                    addException(t);

                    _bean.getEJBHome_X().log(t);

                    try
                    {
                        transaction.setRollbackOnly();
                    } catch(SystemException e) {
                        addException(e);
                    }


                    // also release the bean
                    _bean.transaction = null;

                    return false;
                }
            }

            // Grows when full: with length 2 and beanCount 2, the array becomes length 4 with both
            // entries copied.
            if(beanCount >= beans.length)
            {
                AbstractEJBObject[] tmp = beans;
                beans = new AbstractEJBObject[tmp.length * 2];
                System.arraycopy(tmp, 0, beans, 0, tmp.length);
            }

            beans[beanCount++] = _bean;


            // remember in case of system exceptions
            _bean.transaction = (ApplicationServerTransaction)transaction;
        }


        catch (Exception _e)
        {
            _e.printStackTrace();
        }


        if (DEBUG)
            debug("registerBean_X(bean, checkDuplicate): end");
        return true;
    }



    /**
     * Reports whether an entity bean with the same application, ejb-jar and bean names and the
     * same remote flag is registered; the primary key is not compared.
     */
    private synchronized boolean isDuplicate(AbstractEJBObject _bean) {

        for( int i=0; i < beanCount; i++ ) {

            // bean type 1 is an entity bean
            if((beans[i].beanType == AbstractEJBObject.BEANTYPE_ENTITY) &&
                (beans[i].getAppName().equals(_bean.getAppName())) &&
                (beans[i].getEjbJarName().equals(_bean.getEjbJarName())) &&
                (beans[i].getBeanName().equals(_bean.getBeanName())) &&
                (beans[i].isRemote == _bean.isRemote) )
            {

                return true;
            }
        }

        return false;
    }

  /**
   * Records a created entity so the rollback path can remove it. Dropping it from removedEntities
   * means an entity removed and then created again in one transaction is only in the created list,
   * and List.remove compares with equals.
   */
  public void addCreatedEntity(EntityEJBObject wrapper) throws RollbackException {

    checkStatus(false);

    if (DEBUG)
        debug("add created entity ", wrapper);

    if(createdEntities == null)
      createdEntities = new ArrayList();

    createdEntities.add(wrapper);
    if(removedEntities != null)
      removedEntities.remove(wrapper);

    registerBean(wrapper);
  }

  /**
   * Mirror of addCreatedEntity: an entity created and then removed ends up only in
   * removedEntities, so commit removes it and rollback leaves it alone.
   */
  public void addRemovedEntity(EntityEJBObject wrapper) throws RollbackException {

    checkStatus(false);

    debug("add removed entity ", wrapper);

    if(removedEntities == null)
      removedEntities = new ArrayList();

    if(createdEntities != null)
      createdEntities.remove(wrapper);

    removedEntities.add(wrapper);

    registerBean(wrapper);
  }


    /**
     * Same as getLocalConnection, but an EJBException is rethrown as an OrionRemoteException
     * carrying its message and cause, for callers that expect RemoteException.
     */
    public synchronized DataSourceConnection getConnection(DataSourceConnectionContainer container)
    throws RemoteException
    {
        try
        {
            return getLocalConnection(container);
        } catch(EJBException e)
        {
            RemoteException re = new OrionRemoteException(e.getMessage(),e.getCausedByException());

            throw re;
        }
    }

    /**
     * Returns the connection already opened for this container in this transaction, matched by
     * identity, or opens, prepares and stores a new one. If preparing fails, the new connection is
     * closed and not stored, so a later call tries again.
     */
    public synchronized DataSourceConnection
        getLocalConnection(DataSourceConnectionContainer container)
        {
        DataSourceConnection   connection;

        if (DEBUG)
            debug("getLocalConnection(container): begin--container = " + container);

        try {
            checkStatus(false);
        } catch(RollbackException e) {
            EJBException re = new EJBException("Transaction was rolled back: " + e.getMessage(),e);

            throw re;
        }

        // if we've already got a connection for the same container, reuse it
        if( connections != null ) {
            for( int i=0; i < connectionsLength; i++ ) {
                // Pair i stores its container at slot 2i and its connection at 2i+1; with two
                // pairs the second container is compared at slot 2.
                if( connections[ (i*2) ] == container )
                    return (DataSourceConnection) connections[ (i*2) +1 ];
            }
        }

        debug("db connection to ", container);

        try
        {
          connection = new DataSourceConnection(container, (ApplicationServerTransaction)this);
        }
        catch( SQLException e )
        {
            log("Error allocating db connection", e);

          EJBException re = new EJBException("Error allocating db connection: " + e, e);

          throw re;
        }

        // We need to set the isolation level
        try {
          // Pending statements are flushed before the isolation mode is applied to the new
          // connection.
          connection.flushStatements();
          connection.setIsolationModeIfAny();
        } catch(SQLException e) {
            try {
                connection.close(false);
            } catch(Throwable t) {
                log("Error freeing connection after TX", t);
            }
            EJBException re = new EJBException("Error enlisting connection resource, SQLException : " + e, e);

            throw re;
        }

        // Create the connection table...
        if( connections == null )
            connections = new Object[  INITIAL_AMOUNT*2  ];

        // Table starts with 4 slots (2 pairs); when the third pair arrives, connectionsLength*2 =
        // 4 >= 4, so it grows to 8 slots.
        if( (connectionsLength*2) >= connections.length ) {
            // like a vector grow the table to 2x size...
            Object newcache[] = new Object[ connections.length * 2 ];
            System.arraycopy( connections,0, newcache, 0, connections.length );
            connections = newcache;
        }

        connections[connectionsLength * 2]    = container;
        connections[(connectionsLength*2) +1] = connection;

        connectionsLength++;

        if (DEBUG)
            debug("getLocalConnection(container): end");

        return connection;
    }


  /**
   * Runs session beforeCompletion first, then stops if the transaction is now marked for rollback
   * or its status cannot be read. Next it prepares delayed-update entities, and only if all
   * succeed removes the transactionally removed ones. Statements are flushed in the finally block
   * on every exit.
   */
  protected void
      prepareComponentsSuccess()
  {
      if (DEBUG)
          debug("prepareComponentsSuccess(): begin");
      try {
          if (beans != null) {
              for( int i=0; i < beanCount; i++ ) {
                  // Any session callback failure marks the transaction rollback-only, which makes
                  // the status check below return early.
                  if(beans[i] instanceof StatefulSessionEJBObject) try {
                      ((StatefulSessionEJBObject)beans[i]).beforeCompletion();
                  } catch(Throwable e) {
                      addException(e);

                      beans[i].getEJBHome_X().log(e);

                      try
                      {
                          transaction.setRollbackOnly();
                      } catch(SystemException ee) {
                          addException(ee);
                      }
                  }
              }
          }

          try
          {
              // Returning here still runs the finally block, so statements are flushed even when
              // no entity was prepared.
              if( transaction.getStatus() == Status.STATUS_MARKED_ROLLBACK )
                  return;
          } catch(SystemException e) {
              return;
          }

          boolean errorOccurred = false;

          if (beans != null) {
              // prepare entities that delay their persistence until commit
              for( int i = 0; i < beanCount; i++ )
              {
                  try
                  {

                      // A failure does not stop the loop: the remaining entities are still
                      // prepared, but removal below is skipped once any one failed.
                      if( (beans[i] instanceof EntityEJBObject) &&
                             !beans[i].isCachingOff()&&
                             ((EntityEJBObject)beans[i]).getDelayUpdatesUntilCommit())
                      {
                          ((EntityEJBObject)beans[i] ).prepare((ApplicationServerTransaction)this);
                      }
                  } catch(Throwable e) {
                      addException(e);

                      try
                      {
                          transaction.setRollbackOnly();
                      } catch(SystemException ee) {
                          addException(ee);
                      }

                      // Leaves the reason for the rollback with the subclass hook.
                      setRollbackMessage("Error preparing bean instance: " + e);

                      errorOccurred = true;
                  }
              }
          }
          if (errorOccurred) {
              return;
          }

          // Each removed entity is removed after the transaction and dropped from beans, so
          // freeResources no longer visits it as a registered bean.
          if(removedEntities != null)
          {
              for(int i = 0; i< removedEntities.size(); i++)
              {
                  EntityEJBObject object = (EntityEJBObject)removedEntities.get(i);

                  try
                  {
                      object.removeAfterTransaction(threadState);
                  } catch(Throwable e) {
                      addException(e);
                      log("Error when removing transactionally removed entity-bean",e);
                  }

                  if (DEBUG)
                      debug("removed entity ", object);

                  // Removal by identity using the same move-last-into-gap step as removeBean.
                  for(int y = 0; y < beanCount; y++) {
                  if(beans[y] == object) {

                      beans[y] = beans[--beanCount];
                      beans[beanCount] = null;
                  }}
              }
          }

      } finally {
          //flush all the statements
          flushStatements();

          if(DEBUG)
              debug("prepareComponentsSuccess(): end");
      }
  }


  /**
   * Only entities created in this transaction are removed, and dropped from beans; entities in
   * removedEntities are not touched on this path. Statements are flushed afterwards.
   */
  public void prepareComponentsRollback()
  {
      if (DEBUG)
          debug("prepareComponentsRollback(): begin");
    if(createdEntities != null) {
        for(int i=0; i < createdEntities.size(); i++) {
          EntityEJBObject object = (EntityEJBObject)createdEntities.get(i);
          try
          {
            object.removeAfterTransaction(threadState);
          } catch(Throwable e) {
            addException(e);
          log("Error when removing transactionally created entity-bean",e);
          }
          if (DEBUG)
              debug("removed created entity ", object);

          for(int y = 0; y < beanCount; y++) {
            if(beans[y] == object) {
              beans[y] = beans[--beanCount];
              beans[beanCount] = null;
      }}}
    }

    flushStatements();

      if (DEBUG)
          debug("prepareComponentsRollback(): end");
  }

  /**
   * The flag is set before the loop, so a second call does nothing even if callbacks failed on the
   * first. A SystemException from setRollbackOnly is ignored here without being recorded.
   */
  protected void callSessionBeforeCompletion()
  {
      if (DEBUG)
          debug("callSessionBeforeCompletion(): begin");

   if(!sessionBeforeCompletionCalled)
   {
     sessionBeforeCompletionCalled = true;
     for(int i = 0; i < beanCount; i++)
     {
       if(beans[i] instanceof StatefulSessionEJBObject)
       {
         try
       {
           ((StatefulSessionEJBObject)beans[i]).beforeCompletion();
         } catch(Throwable e) {
           addException(e);

           beans[i].getEJBHome_X().log(e);

           try
           {
             transaction.setRollbackOnly();
           } catch(SystemException ee) { }
       }
     }
   }}

      if (DEBUG)
          debug("callSessionBeforeCompletion(): end");

  }



    /**
     * Visits the connection slot of each stored pair (odd indexes 1, 3, 5...) in the order the
     * connections were opened.
     */
    protected synchronized void
        flushStatements()
        {
        if( connections != null ) {
            for( int i=0; i < connectionsLength; i++ ) {
                ((DataSourceConnection)connections[ (i*2) +1 ]).flushStatements();
            }
        }
    }

    /**
     * Takes the commit path unless the status is STATUS_MARKED_ROLLBACK; a status that cannot be
     * read is treated as rollback.
     */
    public void beforeCompletion()
    {
        boolean commit;
        try
        {
            commit = transaction.getStatus() != Status.STATUS_MARKED_ROLLBACK;
        } catch(SystemException e) {
            commit = false;
        }

        if( commit )
            prepareComponentsSuccess();
        else prepareComponentsRollback();
    }
    /**
     * Called by the transaction manager after the transaction is committed or
     *  rolled back; releases all resources held for the transaction.
     * @param status The status of the transaction completion.
  */
    public synchronized void afterCompletion(int status)
    {
        // The status argument is not used; freeResources reads the status from the transaction
        // itself.
        freeResources();
    }

  // send to the application log if one is available, else to the global server log.
  protected void log(String reason, Throwable t) {
    // Try to get the application context for this thread,
    //   and get the correct application log
    ThreadState ts = ThreadState.getCurrentState();

    // handle any exceptions that occur in logging by logging to global log
    try {
      // If there is no thread state, the NullPointerException is caught and the message goes to
      // the global server log instead.
      if( (ts.contextContainer != null) && (ts.contextContainer.getApplication() != null) ) {
        ts.contextContainer.getApplication().log(reason, t);
        return;
      }
    } catch(Throwable _t) {
    }

    // Global logging as a fallback
    logToGlobalServer(reason, t);
  }

  protected void logToGlobalServer(String reason, Throwable t) {
    // Uses the static ApplicationServer.instance.
    ApplicationServer.instance.log(reason, t);
  }

  /**
   * Discards the message in this class.
   */
  public void log(String reason)
  {
  }

  /**
   * Every caught failure in this class passes through here; without an override they are only
   * logged or lost.
   */
  protected void addException(Throwable t) {
    // the concrete subclass should know how to deal with this!  The exception
    // could be anything.
  }
  /**
   * Receives the reason text set when preparing an entity fails; does nothing in this class.
   */
  protected void setRollbackMessage(String err) {
    // the concrete subclass should know how to deal with this!
  }
  /**
   * Discards everything here, so the ungated calls in addRemovedEntity and getLocalConnection
   * produce no output.
   */
  protected void debug(String reason, Object o)
  {
  }

  /**
   * Prints to standard output, prefixed with the current thread state, and is only reached when
   * DEBUG is true.
   */
  protected void debug(String msg) {
    System.out.println("Thr["+ThreadState.getCurrentState().toString()+"]"+"-ApplicationServerTransactionSynchronization."+msg);
  }

  /**
   * Returns the state given to the constructor, not the state of the calling thread.
   */
  public ThreadState getThreadState() {
    return threadState;
  }
}
