/*
 * Cache manager for bean-managed-persistence entity beans. It writes each cacheable BMP bean's
 * current state into its bean descriptor's cache, keyed by primary key, and copies cached state
 * back out through cloneFromCache. A single instance is created lazily and shared.
 */
package com.dorbevel.server.ejb.cache;

import com.dorbevel.server.ApplicationServerTransactionSynchronization;
import com.dorbevel.server.ejb.EntityEJBObject;
import com.dorbevel.server.ejb.ExtendedContainerManagedObject;
import com.dorbevel.server.ejb.deployment.BeanDescriptor;

import java.rmi.RemoteException;

public class BMPCacheManager
    extends AbstractCacheManager {

  private static AbstractCacheManager _instance = null;

  protected BMPCacheManager() {
    super();                                                           
    // The constructor also stores itself as the shared instance, so a subclass construction
    // replaces it.
    _instance = this;
  }

  private static Object _CacheManagerLock = new Object();
  public static AbstractCacheManager instance() {
    if (_instance ==  null) {
     // Double-checked creation: only the first caller that sees null takes the lock and builds the
     // instance.
     synchronized (_CacheManagerLock) {
       if (_instance ==  null)
         _instance = new BMPCacheManager();
     }
    }               
    return _instance;
  }
  
  public void checkForUpdate( EntityEJBObject[] objects, int counter, ApplicationServerTransactionSynchronization tx ) throws CacheManagerException {
  }  
  
  public void update(EntityEJBObject[] objects, int counter) {
    // counter, not the array length, limits the loop, so entries past counter are ignored.
    if (DEBUG) debug(2,"- update -> " + counter );

    for (int i = 0; i < counter; i++) {

      EntityEJBObject bean = objects[ i ];
      
      if (!bean.isCacheable()) continue;
      // Container-managed beans are left to CMPCacheManager.
      if (!bean.isBMP()) continue;


      try {

        Object value = bean.getEntityBean();
        if (value != null) {
                                                               
          Object key = bean.getPrimaryKey_X();
          value = bean.getBeanDescriptor().updateCache(key, value);
        }
      }
      catch (RemoteException remove) { remove.printStackTrace(); }
    }
  }
   
   
  public Object put(Object key, EntityEJBObject bean)  {

    Object obj = null;
    obj = bean.getBeanDescriptor().updateCache(key, bean.getEntityBean());

    if (DEBUG) {
      int ocn = 0;
      // ocn is always 0 here. The label depends only on whether updateCache returned a non-null
      // value.
      if (obj != null) debug(1,"+ put - updated object "+key+" ocn="+ocn+" "+bean.getBeanDescriptor().getEJBClassName());
      else             debug(1,"+ put - created object "+key+" ocn="+ocn+" "+bean.getBeanDescriptor().getEJBClassName());
    }

    return obj;
  }
   
   
  public Object clone(Object key, BeanDescriptor desc, Object dest) {
    if (DEBUG) if (dest == null) debug(1,"+ clone - error "+key+" dest="+dest+" "+desc.getEJBClassName());
    Object obj = null;

    // Fills dest from the cached entry for key and returns what cloneFromCache gives back.
    obj = desc.cloneFromCache(key, dest);
      
    if (DEBUG) {
      int ocn = 0;
      if (obj != null) debug(1,"+ clone - cache hit "+key+" "+desc.getEJBClassName()+" "+dest);
    }

    return obj;
  }

  public ExtendedContainerManagedObject remove(Object key, BeanDescriptor desc) {
    return null;
  }

}
