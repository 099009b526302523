/*
 * Cache manager for container-managed-persistence entity beans. At transaction end, update decides
 * for each cacheable CMP bean whether to remove its descriptor cache entry or refresh it, based on
 * the bean's state bits and whether it changed. checkForUpdate runs beforehand and locks each
 * qualifying bean through the transaction's data-source connection, throwing CacheManagerException
 * when a lock fails. put, clone and remove give direct access to the same cache. A single instance
 * is created lazily and shared.
 */
package com.dorbevel.server.ejb.cache;

import com.dorbevel.server.ApplicationServerTransactionSynchronization;
import com.dorbevel.server.ejb.DataSourceConnection;
import com.dorbevel.server.ejb.EntityEJBHome;
import com.dorbevel.server.ejb.EntityEJBObject;
import com.dorbevel.server.ejb.ExtendedContainerManagedObject;
import com.dorbevel.server.ejb.deployment.BeanDescriptor;

public class CMPCacheManager
    extends AbstractCacheManager {

  private static AbstractCacheManager _instance = null;

  protected CMPCacheManager() {
    super();
    // The constructor stores itself as the shared instance, just as the lazy accessor does.
    _instance = this;
  }

  public static AbstractCacheManager instance() {
    if (_instance ==  null) {
     synchronized (_CacheManagerLock) {
       if (_instance ==  null)
         _instance = new CMPCacheManager();
     }
    }
    return _instance;
  }
   
  public void update(EntityEJBObject[] objects, int counter) {
    if (DEBUG) debug(2,"- update -> " + counter );

    for (int i = 0; i < counter; i++) {

      EntityEJBObject bean = objects[ i ];

      if (!bean.isCacheable()) continue;
      // Bean-managed beans are left to BMPCacheManager.
      if (bean.isBMP()) continue;      


      try {

        ExtendedContainerManagedObject value = 
          (ExtendedContainerManagedObject)bean.getEntityBean();
        if (value != null) {
                                                               
          Object key = bean.getPrimaryKey_X();

          byte state = value._getState();
          value._getFlag();
          // The base version is read only so it can be shown as ocn in the debug output.
          int ocn = value._getBaseVersion();

          // state bits decide whether the cached copy is dropped, refreshed or left alone
          if ((state & 8) == 8) {
            // Bit 8 is tested first and wins over the others: state 0x0C (8 and 4) removes the
            // entry instead of updating it.
            value = bean.getBeanDescriptor().removeFromCache(key);
            if (DEBUG) debug(1,"-- update - remove object "+key+" ocn="+ocn+" "+bean.getBeanDescriptor().getEJBClassName());
          } else if (((state & 4) == 4)
                  || ((state & 2) == 2)) {

            // Bits 4 and 2 both lead to the same refresh of the cached copy.
            value = (ExtendedContainerManagedObject) bean.getBeanDescriptor().updateCache(key, value);
              
            if (DEBUG) {
              if (value != null) debug(1,"-+ update - updated object "+key+" ocn="+ocn+" "+bean.getBeanDescriptor().getEJBClassName()); 
              else               debug(1,"-+ update - created object "+key+" ocn="+ocn+" "+bean.getBeanDescriptor().getEJBClassName());
            }
          } else if ((state & 0x10) == 0x10) {
            if (DEBUG) debug(1,"-+ update - loaded "+key+" ocn="+ocn+" "+bean.getBeanDescriptor().getEJBClassName());

            value = (ExtendedContainerManagedObject) bean.getBeanDescriptor().updateCache(key, value);
          } else if ((state & 1) == 1) {
            // With only bit 1 set, the cache is rewritten only when the bean reports a change.
            // Otherwise it is left untouched.
            if (value._isChanged()) {
              if (DEBUG) debug(1,"-+ update - noop - write "+key+" ocn="+ocn+" "+bean.getBeanDescriptor().getEJBClassName());
              value = (ExtendedContainerManagedObject) bean.getBeanDescriptor().updateCache(key, value);
            } else {
              if (DEBUG) debug(1,"-+ skip - noop "+key+" ocn="+ocn+" "+bean.getBeanDescriptor().getEJBClassName());
            }
          } else {
            // A state with none of the tested bits, such as 0, only produces a debug message.
            if (DEBUG) debug(1,"-+ update - illegal state "+state+"for key "+key+" ocn="+ocn+" "+bean.getBeanDescriptor().getEJBClassName());
          } 
        } else {
          if (DEBUG) debug(1,"-? update value is null for "+bean.getPrimaryKey_X()+" "+bean.getBeanDescriptor().getEJBClassName());
        }
      }
      catch (Exception any) { any.printStackTrace(); }
    }
  }

  public Object put(Object key, EntityEJBObject bean)  {

    ExtendedContainerManagedObject obj = null;
    obj = (ExtendedContainerManagedObject) bean.getBeanDescriptor().updateCache(key, bean.getEntityBean());

    if (DEBUG) {
      int ocn = 0;
      if (obj != null) {
        // The base version of the returned object is shown in the debug output as ocn.
        ocn = obj._getBaseVersion();
        debug(1,"+ put - updated object "+key+" ocn="+ocn+" "+bean.getBeanDescriptor().getEJBClassName());
      } else debug(1,"+ put - created object "+key+" ocn="+ocn+" "+bean.getBeanDescriptor().getEJBClassName());
    }

    return obj;
  }


  public Object clone(Object key, BeanDescriptor desc, Object dest) {
    if (DEBUG) if (dest == null) debug(1,"+ clone - error "+key+" dest="+dest+" "+desc.getEJBClassName());
    ExtendedContainerManagedObject obj = null;

    obj = (ExtendedContainerManagedObject) desc.cloneFromCache(key, dest);

    if (DEBUG) {
      int ocn = 0;
      if (obj != null) {
        ocn = obj._getBaseVersion();
        debug(1,"+ clone - cache hit "+key+" ocn="+ocn+" "+desc.getEJBClassName()+" "+dest);
      } else {
        debug(1,"+ clone - not found "+key+" ocn="+ocn+" "+desc.getEJBClassName());
        // In debug mode a miss prints a stack trace, which shows which caller asked for an
        // uncached key.
        new Throwable().printStackTrace();
      }
    }

    return obj;
  }

  public ExtendedContainerManagedObject remove(Object key, BeanDescriptor desc) {

    ExtendedContainerManagedObject obj = null;

    // Hands the removal to the descriptor and returns whatever removeFromCache gives back.
    obj = desc.removeFromCache(key);

    if (DEBUG) {
      int ocn = 0;
      if (obj != null) {
        ocn = obj._getBaseVersion();
        debug(1,"+ remove - cache hit "+key+" ocn="+ocn+" "+desc.getEJBClassName());
      } else {
        debug(1,"+ remove - not found "+key+" ocn="+ocn+" "+desc.getEJBClassName());
      }
    }

    return obj;
  }


  public void checkForUpdate( EntityEJBObject[] objects, int counter, ApplicationServerTransactionSynchronization transaction) throws CacheManagerException {
    // lock each cached bean that is neither removed nor already locked
    // and reject the update if the lock fails

    for (int i = 0; i < counter; i++) {

      EntityEJBObject bean = objects[ i ];

      if (!bean.isCacheable()) continue;
      if (bean.isBMP()) continue;


      try {

        ExtendedContainerManagedObject value =
          (ExtendedContainerManagedObject)bean.getEntityBean();
        if (value != null) {

          Object key = bean.getPrimaryKey_X();

          byte flag = value._getFlag();
          byte state = value._getState();

          // Locks only when state bits 2 and 8 are both clear and flag is 1 or 3. State 0x04 with
          // flag 3 is locked, while state 0x06 is skipped.
          if (((state & 2) != 2) &&
              ((state & 8)  != 8) &&
              ((flag  == 1) ||
              (flag  == 3))) {

            // The lock uses the connection that the transaction holds for this bean's home data
            // source, so it runs inside that transaction.
            DataSourceConnection connection = transaction.getConnection(((EntityEJBHome)bean.getMyHome()).dataSourceContainer);
            if (DEBUG) debug(1,"-* lock "+key+" "+ flagAndState(value));
            // A false result aborts the check with CacheManagerException naming the key and its
            // flag and state.
            if (!value._lock(connection))
            {
              if (DEBUG) {
                 debug(1,"-* lock Optimisitc Control Exception for "+key+" "+ flagAndState(value));
                 System.err.println("*** lock Optimisitc Control Exception for "+key+" "+ flagAndState(value));
              }
              throw new CacheManagerException("Optimisitc Control Exception for "+key+" "+flagAndState(value));
            }
          }
        } else {
          if (DEBUG) debug(1,"-! update value is null for "+bean.getPrimaryKey_X());
        }
      }
      catch (CacheManagerException e) { throw e; }
      catch (Exception any) { any.printStackTrace(); }
    }
  }
}
