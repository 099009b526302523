package com.dorbevel.server;

import javax.naming.Context;

/**
 * An application client running in this VM: a client module of an application, with its
 * java:comp/env and the loader of its classes. The client made last is the VM's current one; the
 * code of listeners it registers runs in its context.
 */
public class ApplicationClient
  implements ContextContainer
{
  private static ApplicationClient current;

  private Application application;
  private Context environmentContext;
  private ClassLoader classLoader;

  public ApplicationClient( Application application, Context environmentContext, ClassLoader classLoader )
  {
    this.application = application;
    this.environmentContext = environmentContext;
    this.classLoader = classLoader;

    synchronized ( ApplicationClient.class )
    {
      current = this;
    }
  }

  /**
   * The client this VM runs, or null when it runs none.
   */
  public static synchronized ApplicationClient getCurrentClient()
  {
    return current;
  }

  public Context getAssemblyContext()
  {
    return application.getAssemblyContext();
  }

  public ClassLoader getClassLoader()
  {
    return classLoader;
  }

  public Context getEnvironmentContext()
  {
    return environmentContext;
  }

  public Application getApplication()
  {
    return application;
  }
}
