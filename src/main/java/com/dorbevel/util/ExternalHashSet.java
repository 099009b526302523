package com.dorbevel.util;

import java.util.AbstractSet;
import java.util.Iterator;

/**
 * A hash set whose elements are hashed and compared by an ExternalComparator; get finds the held
 * element that the comparator takes as equal to the given object.
 */
public class ExternalHashSet
  extends AbstractSet
{
  private final ExternalHashMap map;

  public ExternalHashSet( ExternalComparator comparator )
  {
    map = new ExternalHashMap( comparator );
  }

  /**
   * Adds the object unless an equal one is held already.
   */
  public boolean add( Object o )
  {
    if ( map.containsKey( o ) )
      return false;
    map.put( o, o );
    return true;
  }

  /**
   * The held element equal to the object, or null.
   */
  public Object get( Object o )
  {
    return map.get( o );
  }

  public boolean remove( Object o )
  {
    return map.remove( o ) != null;
  }

  public Iterator iterator()
  {
    return map.values().iterator();
  }

  public int size()
  {
    return map.size();
  }
}
