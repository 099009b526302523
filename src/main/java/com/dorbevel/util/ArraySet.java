package com.dorbevel.util;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * A set kept in an array list: it iterates in the order elements were first added, which keeps
 * generated column lists in a stable order.
 */
public class ArraySet
  extends AbstractSet
{
  private final List list = new ArrayList();

  public ArraySet()
  {
  }

  public ArraySet( Collection c )
  {
    addAll( c );
  }

  public boolean add( Object o )
  {
    if ( list.contains( o ) )
      return false;
    return list.add( o );
  }

  /**
   * Puts o at the index, unless the set holds it already.
   */
  public void add( int index, Object o )
  {
    if ( !list.contains( o ) )
      list.add( index, o );
  }

  public Iterator iterator()
  {
    return list.iterator();
  }

  public int size()
  {
    return list.size();
  }
}
