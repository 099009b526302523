package com.dorbevel.server;

import com.dorbevel.net.AddressContainer;

import java.util.HashSet;
import java.util.Set;

/**
 * What the server knows about the work a thread does: the part of an application it runs in, and
 * what it waits for. A server thread carries its own; any other thread gets one of its own on first
 * use.
 */
public class ThreadState
{
  private static final ThreadLocal LOCAL_STATES = new ThreadLocal()
  {
    protected Object initialValue()
    {
      ThreadState state = new ThreadState();
      state.thread = Thread.currentThread();
      return state;
    }
  };

  public Thread thread;
  public ApplicationServerThread applicationThread;
  public ContextContainer contextContainer;

  /**
   * Where the request the thread serves comes from, or null; role access masks check it.
   */
  public AddressContainer addressContainer;

  /**
   * The resource this thread waits for, and the thread that holds it; getChainMessage follows the
   * chain of holders.
   */
  public Object waitingForResource;
  public ThreadState waitingForState;

  /**
   * When the thread's wait for a pooled connection times out (milliseconds), or 0.
   */
  public long waitEndTime;

  public static ThreadState getCurrentState()
  {
    Thread thread = Thread.currentThread();

    if ( thread instanceof ApplicationServerThread )
      return ( (ApplicationServerThread) thread ).state;

    return (ThreadState) LOCAL_STATES.get();
  }

  public AddressContainer getAddressContainer()
  {
    return addressContainer;
  }

  public ContextContainer getContextContainer()
  {
    return contextContainer;
  }

  /**
   * Tells which resource each thread of the chain waits for and who holds it, stopping where the
   * chain ends or comes back to a thread already named (a deadlock).
   */
  public String getChainMessage()
  {
    StringBuffer message = new StringBuffer();
    Set seen = new HashSet();

    for ( ThreadState current = this; current != null && seen.add( current ); current = current.waitingForState )
    {
      String name = current.thread == null ? "<unknown>" : current.thread.getName();

      if ( current.waitingForResource != null )
        message.append( "Thread '" + name + "' waits for " + current.waitingForResource );
      else if ( current.waitingForState != null )
        message.append( "Thread '" + name + "' waits" );
      else
        break;

      if ( current.waitingForState != null )
      {
        ThreadState holder = current.waitingForState;
        message.append( ", held by thread '" + ( holder.thread == null ? "<unknown>" : holder.thread.getName() ) + "'" );

        if ( seen.contains( holder ) )
          message.append( " (deadlock)" );
      }

      message.append( '\n' );
    }

    return message.toString();
  }
}
