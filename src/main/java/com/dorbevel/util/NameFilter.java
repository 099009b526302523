package com.dorbevel.util;

/**
 * Chooses names, such as the entries to copy from one context to another.
 */
public interface NameFilter
{
  public boolean implies( String name );
}
