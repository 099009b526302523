package com.dorbevel.naming;

import javax.naming.Context;
import javax.naming.NamingException;

/**
 * A context that can open a context next to itself, such as another archive in the same
 * directory.
 */
public interface RelativeContext
{
  public Context getRelative( String name ) throws NamingException;
}
