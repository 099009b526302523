package com.dorbevel.util;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A hash map whose keys are hashed and compared by an ExternalComparator.
 */
public class ExternalHashMap
  extends AbstractMap
{
  private final ExternalComparator comparator;
  private final HashMap            entries = new HashMap();

  public ExternalHashMap( ExternalComparator comparator )
  {
    this.comparator = comparator;
  }

  /**
   * Wraps a key so HashMap hashes it with the comparator; HashMap compares a looked-up key with
   * a stored one as lookedUp.equals( stored ), which keeps the comparator's argument order.
   */
  private class Key
  {
    final Object key;

    Key( Object key )
    {
      this.key = key;
    }

    public int hashCode()
    {
      return comparator.hashCode( key );
    }

    public boolean equals( Object stored )
    {
      return stored instanceof Key && comparator.equals( key, ((Key) stored).key );
    }
  }

  public Object get( Object key )
  {
    Map.Entry e = (Map.Entry) entries.get( new Key( key ) );
    return e == null ? null : e.getValue();
  }

  public boolean containsKey( Object key )
  {
    return entries.containsKey( new Key( key ) );
  }

  public Object put( Object key, Object value )
  {
    Map.Entry e = (Map.Entry) entries.get( new Key( key ) );
    if ( e != null )
      return e.setValue( value );
    entries.put( new Key( key ), new AbstractMap.SimpleEntry( key, value ) );
    return null;
  }

  public Object remove( Object key )
  {
    Map.Entry e = (Map.Entry) entries.remove( new Key( key ) );
    return e == null ? null : e.getValue();
  }

  public Set entrySet()
  {
    return new AbstractSet()
    {
      public Iterator iterator()
      {
        return entries.values().iterator();
      }

      public int size()
      {
        return entries.size();
      }
    };
  }
}
