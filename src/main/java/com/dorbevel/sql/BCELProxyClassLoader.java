package com.dorbevel.sql;

/**
 * The class loader the proxy classes of a BCELProxyFactory are made in; it sees the classes of
 * its parent, the loader of the code that uses the proxies.
 */
public class BCELProxyClassLoader extends ClassLoader
{
  public BCELProxyClassLoader( ClassLoader parent )
  {
    super( parent );
  }
}
