package com.dorbevel.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * An enumeration over a copy of a collection that can be sent to a client (a finder's result).
 */
public class CollectionEnumeration
  implements Enumeration, Serializable
{
  private final List elements;
  private int        next;

  public CollectionEnumeration( Collection c )
  {
    elements = new ArrayList( c );
  }

  /**
   * The number of elements in all, whether enumerated yet or not.
   */
  public int size()
  {
    return elements.size();
  }

  public boolean hasMoreElements()
  {
    return next < elements.size();
  }

  public Object nextElement()
  {
    if ( next >= elements.size() )
      throw new NoSuchElementException();
    return elements.get( next++ );
  }
}
