package com.dorbevel.server.jms;

/**
 * An object a Pool holds open (activated) only while it has room for it; the pool passivates it to
 * make room for another.
 */
interface Poolable
{
  void activate()
    throws Exception;

  void passivate()
    throws Exception;
}
