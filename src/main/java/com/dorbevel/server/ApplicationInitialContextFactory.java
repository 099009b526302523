/*
 * A JNDI initial context factory that hands out the naming context of the application tied to the
 * calling thread. When the thread has no state or no context container, it falls back to a
 * preemptive application context.
 */
package com.dorbevel.server;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

public class ApplicationInitialContextFactory   implements InitialContextFactory
{
  /**
   * Creates a context for the current thread for the application.
   *
   */
  public Context getInitialContext(Hashtable environment)
    throws NamingException
  {
    ThreadState state = ThreadState.getCurrentState();

    if (state != null && state.getContextContainer() != null)
    {
      return state.getContextContainer().getApplication().getContext();
    }

    // This is reached when no thread state or container is present; by default each such call
    // builds a new context.
    return getPreemtiveContext();
  }

  protected Context getPreemtiveContext()
  {
    return new PreemptiveApplicationContext();
  }
}
