package com.dorbevel.util;

/**
 * A runnable that a TaskManager runs again and again, at most once per interval.
 */
public class Task
{
  public Runnable runnable;

  long   interval;
  String name;
  long   lastRun;

  Task( Runnable runnable, long interval, String name )
  {
    this.runnable = runnable;
    this.interval = interval;
    this.name     = name;
    this.lastRun  = System.currentTimeMillis();
  }

  public String toString()
  {
    return name;
  }
}
