package com.dorbevel.server;

import javax.naming.Context;
import javax.naming.NamingException;

/**
 * A part of an application that code runs in (a web module, a bean home, a client): it holds the
 * environment that java:comp/env shows and the class loader of that part.
 */
public interface ContextContainer
{
  public Context getAssemblyContext();

  public ClassLoader getClassLoader();

  public Context getEnvironmentContext()
    throws NamingException;

  public Application getApplication()
    throws NamingException;
}
