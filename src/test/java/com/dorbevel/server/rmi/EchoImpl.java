/*
 * The object the test server binds: echo prefixes "echo:", fail always throws EchoException, and
 * inTransaction reports the thread's transaction.
 */
package com.dorbevel.server.rmi;

import com.dorbevel.server.ThreadState;

public class EchoImpl
  implements Echo
{
  public String echo( String text )
  {
    return "echo:" + text;
  }

  public boolean inTransaction()
  {
    // It is TRUE only when the calling thread's ThreadState holds a transaction while the call
    // runs at the server.
    return ThreadState.getCurrentState().transaction != null;
  }

  public void fail( String message )
    throws EchoException
  {
    throw new EchoException( message );
  }
}
