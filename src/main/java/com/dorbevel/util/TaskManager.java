package com.dorbevel.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Runs housekeeping tasks one after another on a single thread (the one that runs this
 * TaskManager): every interval it runs each task whose own interval has passed since its last run.
 * What runs at the moment, and since when, stays visible so a watchdog can tell a stuck task.
 */
public class TaskManager
  implements Runnable
{
  private final List     tasks = new ArrayList();
  private final long     interval;
  private volatile Thread thread;
  private volatile Task   currentTask;
  private volatile long   currentStart;

  /**
   * @param interval how often, in milliseconds, due tasks are looked for; also the period of a
   *                 task added without one
   */
  public TaskManager( long interval )
  {
    this.interval = interval;
  }

  public void addTask( Runnable runnable )
  {
    addTask( runnable, interval, runnable.toString() );
  }

  /**
   * A period of zero or less means the manager's own interval.
   */
  public void addTask( Runnable runnable, long period, String name )
  {
    synchronized ( tasks )
    {
      tasks.add( new Task( runnable, period > 0 ? period : interval, name ) );
    }
  }

  /**
   * Removes every task of this runnable.
   */
  public void removeTask( Runnable runnable )
  {
    synchronized ( tasks )
    {
      for ( Iterator i = tasks.iterator(); i.hasNext(); )
        if ( ((Task) i.next()).runnable == runnable )
          i.remove();
    }
  }

  /**
   * The task running now, or null between runs.
   */
  public Task getCurrentlyRunningTask()
  {
    return currentTask;
  }

  /**
   * When the task running now was started, in milliseconds since 1970; 0 when none runs.
   */
  public long getLastKnownNotHavingReturned()
  {
    return currentStart;
  }

  /**
   * The thread that runs the tasks, once run() has started.
   */
  public Thread getThread()
  {
    return thread;
  }

  /**
   * Runs due tasks until this thread is interrupted. A task that throws is reported on
   * System.err and stays scheduled.
   */
  public void run()
  {
    thread = Thread.currentThread();
    while ( true )
    {
      try
      {
        Thread.sleep( interval );
      }
      catch ( InterruptedException e )
      {
        return;
      }

      Object[] due;
      synchronized ( tasks )
      {
        due = tasks.toArray();
      }
      for ( int i = 0; i < due.length; i++ )
      {
        Task task = (Task) due[i];
        long now = System.currentTimeMillis();
        if ( now - task.lastRun < task.interval )
          continue;
        task.lastRun = now;
        currentStart = now;
        currentTask = task;
        try
        {
          task.runnable.run();
        }
        catch ( Throwable t )
        {
          System.err.println( "Error in task " + task.name + ": " + t );
          t.printStackTrace();
        }
        finally
        {
          currentTask = null;
          currentStart = 0;
        }
      }
    }
  }
}
