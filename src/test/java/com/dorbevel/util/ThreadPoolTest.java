/*
 * Checks that ThreadPool, given more runnables than its maximum of two threads, still runs all
 * five.
 */
package com.dorbevel.util;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ThreadPoolTest
{
  @Test
  public void runnablesBeyondTheMaximumWaitForAFreeThreadAndAllRun()
    throws Exception
  {
    ThreadPool pool = new ThreadPool( 0, 2 );
    final CountDownLatch release = new CountDownLatch( 1 );
    final CountDownLatch done = new CountDownLatch( 5 );
    for ( int i = 0; i < 5; i++ )
      pool.launch( new Runnable()
      {
        public void run()
        {
          try
          {
            // Every runnable blocks here until the main thread releases the latch, so both allowed
            // threads are busy while the rest are launched. done reaches zero only if all five
            // ran.
            release.await();
          }
          catch ( InterruptedException e )
          {
          }
          done.countDown();
        }
      } );

    release.countDown();
    assertTrue( done.await( 10, TimeUnit.SECONDS ) );
  }
}
