/*
 * Periodic housekeeping for an EJB container. Each run counts a tick, and only every
 * CYCLES_PER_ITERATION-th run does work. That run records the time and purges the cache of every
 * home whose check interval has elapsed. It then times out the pooled message-driven caches of
 * each installed package while holding the container's lock.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.server.http.HttpDateFormat;

import java.util.List;

public class EJBTask implements Runnable
{
  /**
   * Defaults to 60 and can be overridden with the system property test.ejbtask.cycles; with the
   * default, 59 calls return at once and the 60th does the sweep.
   */
  private static final int CYCLES_PER_ITERATION = Integer.getInteger ("test.ejbtask.cycles", 60).intValue();

  private int counter;
  private EJBContainer container;


  public EJBTask (EJBContainer container)
  {
    this.container = container;
  }

  public void run()
  {
    if (++counter < CYCLES_PER_ITERATION) return;
    counter = 0;

    List homes = container.homes;
    AbstractEJBHome  home;
    long         time = HttpDateFormat.currentTimeMillis();

    for (int i=0;i<homes.size();i++)
    {
      Object object = homes.get (i);

      if (object instanceof StatefulSessionEJBHome)
      {
        StatefulSessionEJBHome statefulHome = (StatefulSessionEJBHome)object;

        // For example, with lastCacheCheck 1000 and interval 500, cleanup runs once time exceeds
        // 1500.
        if (statefulHome.lastCacheCheck + statefulHome.cacheCheckInterval < time)
        {
          statefulHome.lastCacheCheck = time;
          statefulHome.cleanUpMaintenance();
        }
        else if (statefulHome.lastCacheCheck > time)
        {
          // A last-check time later than now, as after the clock moves back, is reset to now so
          // the next interval is measured from the present.
          statefulHome.lastCacheCheck = time;
        }

      }
      else
      {
        home = (AbstractEJBHome)object;

        if (home.lastCacheCheck + home.cacheCheckInterval < time)
        {
          home.lastCacheCheck = time;
          // Homes that are not stateful use removeUnusedCache with false instead of the stateful
          // cleanup.
          home.removeUnusedCache (false);
        }
        else if (home.lastCacheCheck > time)
          home.lastCacheCheck = time;
      }
    }

    // check timeouts of pooled message driven beans

    synchronized (container)
    {
      for (int i = 0; i < container.installedPackages.size(); i++)
        ((EJBPackageDeployment)container.installedPackages.get(i)).timeoutMessageDrivenCaches();
    }

  }
}
