package com.dorbevel.util;

/**
 * A resource that releases what it holds when destroyed and logs any error in doing so.
 */
public interface LoggingDestroyable
{
  public void destroy( Logger logger );
}
