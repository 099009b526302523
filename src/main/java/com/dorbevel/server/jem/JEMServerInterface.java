package com.dorbevel.server.jem;

/**
 * The event manager of the database (JEM) as the server uses it: it makes the handles through which
 * database events reach a bean.
 */
public interface JEMServerInterface
{
  /**
   * A handle that delivers the events of the JEM deployment jemName to the bean (by name for a
   * session bean, by location for an entity bean) of an application's ejb-jar.
   */
  public Object createJEMHandle( String applicationName, String sid, String jemName, String ejbJarName, String ejbName,
                                 String ejbClassName, String primaryKeyClassName, String homeName, String remoteName,
                                 String beanKind, int flags )
    throws Exception;
}
