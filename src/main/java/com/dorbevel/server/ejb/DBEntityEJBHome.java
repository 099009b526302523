package com.dorbevel.server.ejb;

import com.dorbevel.server.ContextContainer;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.http.HttpDateFormat;

import java.rmi.RemoteException;

import javax.ejb.DuplicateKeyException;

/**
 * The class that handles the container side of an EJB implementation
 * of a Entity Persistence, Container Managed Persistence bean.
 */
public abstract class DBEntityEJBHome
  extends EntityEJBHome
  implements  DummyRemote
{
  /**
   * Each debug flag is read once, when the class loads. Boolean.getBoolean is true only when the
   * system property equals "true", ignoring case.
   */
  private static boolean dbEntityHomeDebug    = Boolean.getBoolean("DBEntityHomeDebug");
  private static boolean dbEntityWrapperDebug = Boolean.getBoolean("DBEntityWrapperDebug");
  private static boolean dBEntityObjectDebug  = Boolean.getBoolean("DBEntityObjectDebug");


  public abstract void exportObject(DBEntityEJBObject wrapper);

  protected boolean beingUsed;

  /**
   * Wrappers made ahead for one primary key (DBEntityWrapperPool), and the most in use at once for
   * one key (0: no limit).
   */
  protected int minPKInstances;
  protected int maxPKInstances;

  public int getMinPKInstances()
  {
    return minPKInstances;
  }

  public int getMaxPKInstances()
  {
    return maxPKInstances;
  }

  private final DBEntityEJBObject getWrapperInstanceNoCache(Object pKey, boolean create)
    throws RemoteException
  {
    return getWrapperInstanceNoCache(pKey, create, true);
  }

  /**
   * Creates a new wrapper if create is set, otherwise returns null.
   */
  private final DBEntityEJBObject getWrapperInstanceNoCache(Object pKey, boolean create, boolean _needCtx)
    throws RemoteException
  {
    // Nothing is cached here, so a call with create false always returns null, whatever the key.
    return create ? createWrapperInstance(pKey, _needCtx) : null;
  }


  /**
   * Returns the context cached in the current transaction, or null if none.
   */
  public final DorbevelEntityContext findContextInstanceTx(ThreadState thread, Object pKey, AbstractEJBObject wrapper)
    throws RemoteException
  {
    // Passing false means a miss returns null and no new context is made.
    DorbevelEntityContext context = getContextInstanceTx(thread, pKey, false);

    return(context);
  }

  /**
   * @param  thread            The current thread state
   * @param  pKey              The primary key of the corresponding
   *                           container managed object referenced by
   *                           the context to be returned
   * @return                   The cached context, or a new one if none is cached
   * @throws  RemoteException
   */
  public final DorbevelEntityContext getContextInstanceTx(ThreadState thread, Object pKey)
    throws RemoteException
  {
    return getContextInstanceTx(thread, pKey, true);
  }

  /**
   * @param  thread            The current thread state
   * @param  pKey              The primary key of the corresponding
   *                           container managed object referenced by
   *                           the context to be returned
   * @param  createIfNotFound  Whether to create a context if none is cached
   * @return                   The context, or null
   * @throws  RemoteException
   */
  private final DorbevelEntityContext getContextInstanceTx(ThreadState thread,
                                                           Object pKey,
                                                           boolean createIfNotFound)
    throws RemoteException
  {
    DorbevelEntityContext _context = null;

    // we look at the transaction
    if (thread.transaction != null)
    {
      // With no transaction there is no cache to look in, so the result is either a fresh context
      // or null.
      _context = thread.transaction.getCachedContextInstance(EntityEJBObject.getContextID(this, pKey));
    }

    if (_context != null)
    {
      // A context found in the transaction cache is marked as not releasable while it is handed
      // out again.
      _context.canBeReleased = false;

      // Only the empty slot for this home's kind is filled. A context first reached through the
      // other kind of home keeps that home too.
      if (isRemote && _context.remoteHome == null)
      {
        _context.remoteHome = this;
      }

      if (!isRemote && _context.localHome == null)
      {
        _context.localHome = this;
      }

    }
    else if(createIfNotFound) // we keep the "else" in case we need to create a context
    {
      // The new context is not put into the transaction cache here.
      _context = getContextInstance(thread);
    }

    return _context;
 }

  /**
   * @param  pKey              The primary key of the container managed
   *                           object for which a wrapper will be
   *                           created.
   * @return                   The new wrapper
   * @throws  RemoteException
   */
  final DBEntityEJBObject createWrapperInstance(Object pKey)
    throws RemoteException
  {
    return createWrapperInstance(pKey, true);
  }

  final DBEntityEJBObject createWrapperInstance(Object pKey, boolean needCtx)
    throws RemoteException
  {
    DorbevelEntityContext context = null;

    if (needCtx)
    {
      ThreadState thread = ThreadState.getCurrentState();
      // When needCtx is false, no context is looked up and the wrapper gets null.
      context = getContextInstanceTx(thread, pKey);
    }

    DBEntityEJBObject dbObj = (DBEntityEJBObject) createBeanWrapperInstance(context, needCtx);
    // Every new wrapper starts unactivated, not in use and in new mode, with the class-wide debug
    // setting.
    dbObj.needToActivate = true;
    dbObj.pKey = pKey;
    dbObj.beingUsed   = false;
    dbObj.newMode     = true;

    dbObj.dbEntityObjectDebug = dBEntityObjectDebug;
    return dbObj;
  }

  /**
   * @param  pKey              The primary key of the wrapper object
   *                           to be returned by this method
   * @param  timeout           timeout value
   * @param  create            Whether to create a wrapper
   * @return                   The wrapper, or null
   * @throws  RemoteException
   */
  public DBEntityEJBObject getWrapperInstance(Object pKey, long timeout, boolean create)
    throws RemoteException
  {
    return getWrapperInstance(pKey, timeout, create, true);
  }

  public DBEntityEJBObject getWrapperInstance(Object pKey, long timeout, boolean create,
                                              boolean _needCtx)
    throws RemoteException
  {
    DBEntityEJBObject _obj = _getWrapperInstance(pKey, timeout, create, _needCtx);

    if(_obj != null)
    {
      // Home and key are set before exportObject, so the export sees both.
      _obj.home = this;
      _obj.setPK_X(pKey);
      exportObject(_obj);
    }

    return(_obj);
  }

  private DBEntityEJBObject _getWrapperInstance(Object pKey, long timeout, boolean create)
    throws RemoteException
  {
    return _getWrapperInstance(pKey, timeout, create, true);
  }

    private DBEntityEJBObject _getWrapperInstance(Object pKey, long timeout, boolean create,
                                              boolean _needCtx)
    throws RemoteException
  {
    if(dbEntityHomeDebug)
    {
      debug("getWrapperInstance begin: pKey = " + pKey + ", create = " + create);
    }
    return getWrapperInstanceNoCache(pKey, create, _needCtx);
  }

  /**
   * @param  pKey              The primary key of the wrapper object to
   *                           be added
   * @param  wrapper           The wrapped object whose primary key is
   *                           the pKey parameter
   * @throws DuplicateKeyException
   * @throws RemoteException
   */
  public void addWrapperInstance(Object pKey, DBEntityEJBObject wrapper)
    throws DuplicateKeyException, RemoteException
  {
    if(dbEntityHomeDebug)
    {
      debug("addWrapperInstance begin: pKey = " + pKey);
    }

    // A null wrapper is ignored. This body never throws DuplicateKeyException.
    if(wrapper != null)
    {
      wrapper.home = this;
      wrapper.pKey = pKey;

      exportObject(wrapper);
    }
  }


  public void removeWrapperInstance(EntityEJBObject object)
    throws RemoteException
  {
    if(dbEntityHomeDebug)
    {
      debug("removeWrapperInstance: "+bindingPath+": removing entity " + object + " from cache");
    }

    // no-op here
  }

  /**
   * No-op.
   */
  public void removePKPool(DBEntityEJBObject wrapper) throws RemoteException
  {}

  public void debug(String message) {
    if(dbEntityHomeDebug)
    {
      System.out.println("DBEntityEJBHome: "+this+": "+message);
    }
  }

  public void removeUnusedCache(boolean all) {
    if (dbEntityHomeDebug) debug("In removeUnusedCache");
    int currentTime=(int)(HttpDateFormat.currentTimeMillis() / 1000);
    ThreadState   state=ThreadState.getCurrentState();

    ContextContainer previousContainer=state.contextContainer;
    try {
      // The thread's container points at this home only while the pool is trimmed. The finally
      // block restores it even if removeUnusedBeanPool throws.
      state.contextContainer=this;

      removeUnusedBeanPool(all);
    } finally {
      state.contextContainer=previousContainer;
    }
  }

  private static long currentID = 0;

  public synchronized long getNextID() {
    // Post-increment, so the first id is 0. The counter is static and shared by every home.
    synchronized (DBEntityEJBHome.class) {
      return currentID++;
    }
  }
}
