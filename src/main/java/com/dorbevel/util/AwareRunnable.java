package com.dorbevel.util;

/**
 * A runnable that can be run with the thread that runs it handed in.
 */
public interface AwareRunnable
{
  public void run( Thread thread );
}
