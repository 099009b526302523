package com.dorbevel.server.ejb;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Goes through the members of a collection cmr-field in slot order, passing over the slots of
 * removed members; remove marks the slot of the last member returned as removed.
 */
public class ORCollectionIterator
  implements Iterator
{
  private ORCollection collection;

  /**
   * The slot of the next member, or the slot count at the end; the slot of the last one returned.
   */
  private int next;
  private int last = -1;

  public ORCollectionIterator( ORCollection collection )
  {
    this.collection = collection;
    next = skipRemoved( 0 );
  }

  private int skipRemoved( int slot )
  {
    Object[] objects = collection.objects;
    while ( slot < objects.length &&
            objects[slot] instanceof ChangedValue && ( (ChangedValue) objects[slot] ).newValue == null )
      slot++;
    return slot;
  }

  public boolean hasNext()
  {
    return next < collection.objects.length;
  }

  public Object next()
  {
    if ( !hasNext() )
      throw new NoSuchElementException();

    Object member = collection.objects[next];
    last = next;
    next = skipRemoved( next + 1 );
    return member instanceof ChangedValue ? ( (ChangedValue) member ).newValue : member;
  }

  public void remove()
  {
    if ( last < 0 )
      throw new IllegalStateException( "next() was not called" );
    collection.remove( last );
    last = -1;
  }
}
