/*
 * Runnable that evicts an entity wrapper from its home's cache, but only if the cache still maps
 * the primary key to that same wrapper.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.server.ThreadState;

import java.rmi.RemoteException;

public class EntityCacheRemover
	implements Runnable
{
	private EntityEJBHome home;
	private Object primaryKey;
	private EntityEJBObject wrapper;
	
	public EntityCacheRemover(EntityEJBHome home, Object primaryKey, EntityEJBObject wrapper)
	{
		this.home = home;
		this.primaryKey = primaryKey;
		this.wrapper = wrapper;
	}
	
	public void run()
	{
		try
		{
			// Enters a call on the wrapper so the eviction does not overlap another call; the
			// finally block always ends it with the returned reentrant flag.
			boolean reentrant = wrapper.startCall(ThreadState.getCurrentState(), 90000, false);
			try
			{
				boolean remove;
				synchronized(home.instances)
				{
					// An identity check: if the key now maps to a different wrapper, nothing is
					// removed.
					remove = home.instances.get(primaryKey) == wrapper;
				}

				if(remove)
					wrapper.removeFromCache(false, false);
			}
			finally
			{
				wrapper.endCall(reentrant);
			}
		}
		catch (RemoteException ign)
		{
		}
	}

}
