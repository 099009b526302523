package com.dorbevel.util;

import java.util.AbstractMap;
import java.util.Map;

/**
 * A key and value pair; when it belongs to a map, setting the value also puts it into that map.
 */
public class BasicMapEntry
  extends AbstractMap.SimpleEntry
{
  private final Map map;

  /**
   * @param map the map the entry belongs to, or null for a free-standing entry
   */
  public BasicMapEntry( Object key, Object value, Map map )
  {
    super( key, value );
    this.map = map;
  }

  public Object setValue( Object value )
  {
    if ( map != null )
      map.put( getKey(), value );
    return super.setValue( value );
  }
}
