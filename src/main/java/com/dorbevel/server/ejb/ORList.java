package com.dorbevel.server.ejb;

/**
 * A collection cmr-field whose members keep their order (a list, an array or a Vector field): the
 * generated subclass loads the members in the order of the mapping.
 */
abstract public class ORList
  extends ORCollection
{
  /**
   * The member at that index, counting only members that are not removed.
   */
  public Object get( int index )
  {
    java.util.Iterator iterator = iterator();
    for ( int i = 0; i < index && iterator.hasNext(); i++ )
      iterator.next();
    if ( index < 0 || !iterator.hasNext() )
      throw new IndexOutOfBoundsException( "Index: " + index + ", size: " + size() );
    return iterator.next();
  }
}
