package com.dorbevel.server;

import com.dorbevel.util.ThreadPool;

/**
 * The server's thread pool: its threads are ApplicationServerThreads, so work launched on it has a
 * ThreadState of its own.
 */
public class ApplicationServerThreadPool
  extends ThreadPool
{
  public ApplicationServerThreadPool( int minPoolSize, int maxPoolSize )
  {
    super( minPoolSize, maxPoolSize );
  }

  protected Thread createThread( Runnable worker )
  {
    return new ApplicationServerThread( null, worker, "ApplicationServerThread" );
  }
}
