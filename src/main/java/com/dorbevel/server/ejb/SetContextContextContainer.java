/*
 * Exposes an EJB home as a ContextContainer. The assembly context, class loader and application
 * are passed straight through. The environment context is wrapped in an IllegalStateContext
 * carrying a message that other EJBs cannot be accessed from setEntityContext or
 * setSessionContext.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.server.Application;
import com.dorbevel.server.ContextContainer;

import javax.naming.Context;
import javax.naming.NamingException;

public class SetContextContextContainer
  implements ContextContainer
{
  private AbstractEJBHome home;

  public SetContextContextContainer( AbstractEJBHome home)
  {
    this.home = home;
  }

  public Context getAssemblyContext()
  {
    return home.getAssemblyContext();
  }

  public ClassLoader getClassLoader()
  {
    return home.getClassLoader();
  }

  public Context getEnvironmentContext()
  {
    // The message names setEntityContext for entity homes and setSessionContext for any other
    // home.
    return new IllegalStateContext( home.getEnvironmentContext(), "Can not access other EJBs from within "+(home instanceof EntityEJBHome ? "setEntityContext" : "setSessionContext")+"(...)");
  }

  public Application getApplication()
    throws NamingException
  {
    return home.getApplication();
  }


}
