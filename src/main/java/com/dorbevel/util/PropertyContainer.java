package com.dorbevel.util;

import java.util.Iterator;
import java.util.Set;

/**
 * Named text properties that an editor can list, change and remove, with the names the owner
 * knows of.
 */
public interface PropertyContainer
{
  public int getPropertyCount();

  public Iterator getPropertyNames();

  public String getProperty( String name );

  public void setProperty( String name, String value );

  public void remove( String name );

  /**
   * The property names that have a meaning for the owner, set or not.
   */
  public Set getKnownKeys();
}
