package com.dorbevel.server.ejb.cache;

/**
 * An entity in the shared cache cannot be updated: another transaction changed its row since it
 * was read.
 */
public class CacheManagerException
  extends Exception
{
  public CacheManagerException( String message )
  {
    super( message );
  }
}
