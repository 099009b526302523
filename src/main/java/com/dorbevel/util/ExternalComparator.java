package com.dorbevel.util;

/**
 * Hash code and equality of keys decided by an outside object instead of the keys themselves, so
 * that, for example, a primary key finds the entity object that holds it.
 */
public interface ExternalComparator
{
  public int hashCode( Object o );

  /**
   * @param probe  the object searched with
   * @param stored an object held by the collection
   */
  public boolean equals( Object probe, Object stored );
}
