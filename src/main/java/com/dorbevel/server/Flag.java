package com.dorbevel.server;

/**
 * A boolean that a callee sets for its caller: the statement caches set it to tell whether the
 * statement they hand out was taken from the cache.
 */
public class Flag
{
  private boolean value;

  public Flag( boolean value )
  {
    this.value = value;
  }

  public boolean get()
  {
    return value;
  }

  public void set( boolean value )
  {
    this.value = value;
  }
}
