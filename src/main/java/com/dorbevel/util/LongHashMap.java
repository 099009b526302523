package com.dorbevel.util;

import java.util.HashMap;

/**
 * A map keyed by long numbers, such as client addresses.
 */
public class LongHashMap
{
  private final HashMap map = new HashMap();

  public Object get( long key )
  {
    return map.get( Long.valueOf( key ) );
  }

  public Object put( long key, Object value )
  {
    return map.put( Long.valueOf( key ), value );
  }
}
