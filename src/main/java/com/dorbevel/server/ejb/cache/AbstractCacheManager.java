package com.dorbevel.server.ejb.cache;

import com.dorbevel.server.ApplicationServerTransactionSynchronization;
import com.dorbevel.server.ejb.EntityEJBObject;
import com.dorbevel.server.ejb.ExtendedContainerManagedObject;
import com.dorbevel.server.ejb.deployment.BeanDescriptor;
import com.dorbevel.util.SystemUtils;

/**
 * A cache of entity state shared between transactions, kept per bean descriptor and keyed by
 * primary key. At the end of a transaction checkForUpdate locks what is to be written back, and
 * update brings the cache up to date with the transaction's beans.
 */
public abstract class AbstractCacheManager
{
  /**
   * Debugging output, from -Dejb.cache.debug=true; debugLevel (-Dejb.cache.debug.level, default
   * 1) sets how much.
   */
  public static final boolean DEBUG = SystemUtils.getSystemBoolean( "ejb.cache.debug", false );
  public static final int debugLevel = Integer.getInteger( "ejb.cache.debug.level", 1 ).intValue();

  /**
   * Guards the creation of the single instance of each manager.
   */
  protected static final Object _CacheManagerLock = new Object();

  protected AbstractCacheManager()
  {
  }

  /**
   * Locks the cached beans the transaction will write back; fails when one of them changed since.
   */
  public abstract void checkForUpdate( EntityEJBObject[] objects, int counter, ApplicationServerTransactionSynchronization transaction )
    throws CacheManagerException;

  /**
   * Brings the cache up to date with the first counter beans of the ended transaction.
   */
  public abstract void update( EntityEJBObject[] objects, int counter );

  public abstract Object put( Object key, EntityEJBObject bean );

  /**
   * Copies the cached state of the key into dest; null when the key is not cached.
   */
  public abstract Object clone( Object key, BeanDescriptor descriptor, Object dest );

  public abstract ExtendedContainerManagedObject remove( Object key, BeanDescriptor descriptor );

  protected void debug( int level, String message )
  {
    if ( level <= debugLevel )
      System.out.println( getClass().getName() + ": " + message );
  }

  /**
   * "flag=<flag> state=<state bits in hex>" of a cached bean, for messages.
   */
  protected static String flagAndState( ExtendedContainerManagedObject object )
  {
    return "flag=" + object._getFlag() + " state=0x" + Integer.toHexString( object._getState() & 0xff );
  }
}
