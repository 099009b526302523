package com.dorbevel.server.jms;

/**
 * A pool of Poolables: add and remove make an object known to it; get checks it out (activating
 * it, which may passivate another one) and put returns it.
 */
interface Pool
{
  void add( Poolable p )
    throws Exception;

  void remove( Poolable p )
    throws Exception;

  void get( Poolable p )
    throws Exception;

  void put( Poolable p )
    throws Exception;
}
