package com.dorbevel.util;

import java.util.LinkedList;

/**
 * Runs launched runnables on pooled threads. A new thread is started when no pooled thread is
 * free and fewer than the maximum exist; otherwise the runnable waits in line. Threads beyond the
 * minimum end after a minute without work. While the latency metric is enabled, each runnable's
 * wait before it starts is measured.
 */
public class ThreadPool
{
  private static final long KEEP_ALIVE = 60000L;

  private final int        minPoolSize;
  private final int        maxPoolSize;
  private final LinkedList queue = new LinkedList();
  private int              threads;
  private int              idle;

  public ThreadPool( int minPoolSize, int maxPoolSize )
  {
    this.minPoolSize = minPoolSize;
    this.maxPoolSize = maxPoolSize;
  }

  public int getMinPoolSize()
  {
    return minPoolSize;
  }

  public int getMaxPoolSize()
  {
    return maxPoolSize;
  }

  public void launch( Runnable runnable )
  {
    if ( LatencyMetricCollector.getInstance().isEnabled() )
      runnable = new LatencyMeasuredRunnable( runnable );

    synchronized ( queue )
    {
      queue.addLast( runnable );
      // every waiting runnable has a free thread to wake, or no more threads may be made
      if ( queue.size() <= idle || threads >= maxPoolSize )
      {
        queue.notify();
        return;
      }
      threads++;
    }
    Thread thread = createThread( new Runnable()
    {
      public void run()
      {
        work();
      }
    } );
    thread.setDaemon( true );
    thread.start();
  }

  /**
   * Makes a pooled thread; a subclass makes threads of its own kind here.
   */
  protected Thread createThread( Runnable worker )
  {
    return new Thread( worker, "ThreadPool worker" );
  }

  private void work()
  {
    while ( true )
    {
      Runnable next;
      synchronized ( queue )
      {
        long idleSince = System.currentTimeMillis();
        while ( queue.isEmpty() )
        {
          long left = idleSince + KEEP_ALIVE - System.currentTimeMillis();
          boolean spare = threads > minPoolSize;
          if ( spare && left <= 0 )
          {
            threads--;
            return;
          }
          idle++;
          try
          {
            queue.wait( spare ? left : 0 );
          }
          catch ( InterruptedException e )
          {
            // an interrupt only wakes the thread; it keeps serving the pool
          }
          finally
          {
            idle--;
          }
        }
        next = (Runnable) queue.removeFirst();
      }
      try
      {
        next.run();
      }
      catch ( Throwable t )
      {
        t.printStackTrace();
      }
    }
  }
}
