package com.dorbevel.server;

import com.dorbevel.net.AddressContainer;
import com.dorbevel.security.User;
import com.dorbevel.server.rmi.RMICallHandler;

import java.security.Principal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.security.auth.Subject;

/**
 * What the server knows about the work a thread does: the part of an application it runs in, its
 * transaction and user, the call that brought it (RMI or HTTP), and what it waits for. A server
 * thread carries its own; any other thread gets one of its own on first use.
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

  private static int counter = 0;

  public Thread thread;
  public ApplicationServerThread applicationThread;
  public ContextContainer contextContainer;
  public ApplicationServerTransaction transaction;

  /**
   * The timeout, in milliseconds, for transactions this thread begins; 0 takes the server's.
   */
  public long transactionTimeout;

  public User user;

  /**
   * Set while a run-as bean method runs, so that the caller's user is not changed by it.
   */
  public boolean shieldedUser;

  public int id;
  public RMICallHandler rmiHandler;

  /**
   * The resource this thread waits for, and the thread that holds it; getChainMessage follows the
   * chain of holders.
   */
  public Object waitingForResource;
  public ThreadState waitingForState;

  /**
   * The threads waiting for a bean this thread holds, the next in a pool's line of waiters, and
   * what the waits were told when they ended.
   */
  public ThreadState waitingState;
  public ThreadState nextWaiter;
  public boolean notified;
  public boolean justNotified;
  public String interruptMessage;
  public long waitEndTime;

  private boolean callerIsORMI;
  private boolean firstEJBOnStack;
  private List connectorLocalTransactions;

  public ThreadState()
  {
    synchronized ( ThreadState.class )
    {
      id = ++counter;
    }
  }

  public static ThreadState getCurrentState()
  {
    Thread thread = Thread.currentThread();

    if ( thread instanceof ApplicationServerThread )
      return ( (ApplicationServerThread) thread ).state;

    return (ThreadState) LOCAL_STATES.get();
  }

  public static ApplicationServerTransaction getCurrentTransaction()
  {
    return getCurrentState().transaction;
  }

  public ContextContainer getContextContainer()
  {
    return contextContainer;
  }

  public User getUser()
  {
    return user;
  }

  /**
   * A subject holding the thread's user as its principal (when the user is one), for resource
   * adapters that sign on with the caller's identity.
   */
  public Subject getSubject()
  {
    Subject subject = new Subject();

    if ( user instanceof Principal )
      subject.getPrincipals().add( user );

    return subject;
  }

  /**
   * Where the call this thread serves came from: the RMI connection or the HTTP request; null for
   * work the server started itself.
   */
  public AddressContainer getAddressContainer()
  {
    if ( rmiHandler != null && rmiHandler.connection instanceof AddressContainer )
      return (AddressContainer) rmiHandler.connection;

    if ( applicationThread != null && applicationThread.httpHandler instanceof AddressContainer )
      return (AddressContainer) applicationThread.httpHandler;

    return null;
  }

  public boolean isRMICall()
  {
    return callerIsORMI;
  }

  public void set_callerIsORMI()
  {
    callerIsORMI = true;
  }

  public void reset_callerIsORMI()
  {
    callerIsORMI = false;
  }

  public void set_firstEJBOnStack()
  {
    firstEJBOnStack = true;
  }

  /**
   * Whether the bean call now starting is the first of the call chain; later calls in the chain
   * read false.
   */
  public boolean getAndReset_firstEJBOnStack()
  {
    boolean first = firstEJBOnStack;
    firstEJBOnStack = false;
    return first;
  }

  public void addConnectorLocalTransaction( Object connection )
  {
    if ( connectorLocalTransactions == null )
      connectorLocalTransactions = new ArrayList();

    connectorLocalTransactions.add( connection );
  }

  public void removeConnectorLocalTransaction( Object connection )
  {
    if ( connectorLocalTransactions != null )
      connectorLocalTransactions.remove( connection );
  }

  public boolean hasConnectorLocalTransactions()
  {
    return connectorLocalTransactions != null && !connectorLocalTransactions.isEmpty();
  }

  /**
   * Called after each call of a bean-managed entity, to commit what the connections the bean used
   * outside a transaction did (release: let them go too). The thread holds none: outside a
   * transaction the data sources hand out connections of their own, which go back to the pool as
   * the bean closes them, in auto-commit unless jdbc.nontx.autocommit is false, in which case
   * the bean commits them itself.
   */
  public void commitConnections( boolean release )
    throws java.sql.SQLException
  {
  }

  /**
   * Forgets the work of the last call, so a pooled thread starts the next one clean.
   */
  public void reset()
  {
    contextContainer = null;
    transaction = null;
    transactionTimeout = 0;
    user = null;
    shieldedUser = false;
    rmiHandler = null;
    waitingForResource = null;
    waitingForState = null;
    waitingState = null;
    nextWaiter = null;
    notified = false;
    justNotified = false;
    interruptMessage = null;
    waitEndTime = 0;
    callerIsORMI = false;
    firstEJBOnStack = false;
    connectorLocalTransactions = null;
  }

  /**
   * As reset, leaving the thread in the part of an application it serves (the application of an
   * RMI connection, the container of a message-driven bean).
   */
  public void reset( ContextContainer container )
  {
    reset();
    contextContainer = container;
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

  public String toString()
  {
    return "ThreadState " + id + ( thread == null ? "" : " (" + thread.getName() + ")" );
  }
}
