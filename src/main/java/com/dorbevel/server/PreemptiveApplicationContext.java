package com.dorbevel.server;

import com.dorbevel.naming.FilterContext;

import javax.naming.Context;
import javax.naming.NamingException;

/**
 * The initial context handed out on a thread that runs in no application yet: each call goes to
 * the context of the application the calling thread runs in at that moment, or, on a thread of
 * none, to the server's default application.
 */
public class PreemptiveApplicationContext
  extends FilterContext
{
  public PreemptiveApplicationContext()
  {
    super( null );
  }

  public Context getContext()
    throws NamingException
  {
    ThreadState state = ThreadState.getCurrentState();
    if ( state != null && state.getContextContainer() != null && state.getContextContainer().getApplication() != null )
      return state.getContextContainer().getApplication().getContext();
    ApplicationServer server = ApplicationServer.instance;
    if ( server == null || server.getDefaultApplication() == null )
      throw new NamingException( "No application context on this thread and no server running" );
    return server.getDefaultApplication().getContext();
  }
}
