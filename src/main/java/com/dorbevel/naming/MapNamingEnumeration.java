package com.dorbevel.naming;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.naming.Binding;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;

/**
 * Enumerates a map of names. Without bindings each value is the class name and the elements are
 * NameClassPairs; with bindings each value is {class name, object} and the elements are Bindings.
 */
public class MapNamingEnumeration implements NamingEnumeration
{
  private Iterator entries;
  private boolean bindings;

  public MapNamingEnumeration( Map map, boolean bindings )
  {
    this.entries = map.entrySet().iterator();
    this.bindings = bindings;
  }

  public boolean hasMore()
  {
    return entries.hasNext();
  }

  public boolean hasMoreElements()
  {
    return entries.hasNext();
  }

  public Object next()
  {
    return nextElement();
  }

  public Object nextElement()
  {
    if( !entries.hasNext() )
      throw new NoSuchElementException();

    Map.Entry entry = (Map.Entry) entries.next();
    String name = (String) entry.getKey();

    if( bindings )
    {
      Object[] value = (Object[]) entry.getValue();
      return new Binding( name, (String) value[0], value[1] );
    }
    else
      return new NameClassPair( name, (String) entry.getValue() );
  }

  public void close()
  {
  }
}
