package com.dorbevel.server.jms;

import com.dorbevel.server.ApplicationServer;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.IllegalStateException;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.ServerSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;

/**
 * The JMS sessions a message-driven bean receives its messages through: all on one connection to
 * the bean's connection factory, each with a consumer on the bean's destination (a durable
 * subscriber for a durable topic subscription) that applies the bean's message selector. A
 * session is made when none is free, up to maxSessions (0 for no limit); beyond that, takers wait
 * for one to come back, at most timeout milliseconds each (0 for ever).
 */
public class NorraDexSessionPool
  implements ServerSessionPool
{
  private ApplicationServer server;
  private long timeout;
  private int maxSessions;
  private ConnectionFactory factory;
  private Destination destination;
  private boolean transacted;
  private int acknowledgeMode;
  private boolean migrateThread;
  private String destinationType;
  private String name;
  private boolean durable;
  private String subscriptionName;
  private String messageSelector;
  private String factoryLocation;
  private String destinationLocation;
  private String username;
  private String password;

  private Connection connection;
  private LinkedList idle = new LinkedList();
  private List sessions = new ArrayList();
  private boolean destroyed;

  /**
   * oneConnection is accepted for the callers' sake: the sessions of a pool always share one
   * connection. The selector is checked here, so that a bad one fails the deployment.
   */
  public NorraDexSessionPool( ApplicationServer server, long timeout, int maxSessions, ConnectionFactory factory,
                              boolean oneConnection, Destination destination, boolean transacted, int acknowledgeMode,
                              boolean migrateThread, String destinationType, String name, boolean durable,
                              String subscriptionName, String messageSelector, String factoryLocation,
                              String destinationLocation )
    throws JMSException
  {
    this.server = server;
    this.timeout = timeout;
    this.maxSessions = maxSessions;
    this.factory = factory;
    this.destination = destination;
    this.transacted = transacted;
    this.acknowledgeMode = acknowledgeMode;
    this.migrateThread = migrateThread;
    this.destinationType = destinationType;
    this.name = name;
    this.durable = durable;
    this.subscriptionName = subscriptionName;
    this.messageSelector = messageSelector;
    this.factoryLocation = factoryLocation;
    this.destinationLocation = destinationLocation;

    if ( messageSelector != null && messageSelector.trim().length() > 0 )
      MessageSelector.getSelector( messageSelector );
  }

  public void setCredentials( String username, String password )
  {
    this.username = username;
    this.password = password;
  }

  public String getName()
  {
    return name;
  }

  public boolean isTransacted()
  {
    return transacted;
  }

  public boolean isMigrateThread()
  {
    return migrateThread;
  }

  public ServerSession getServerSession()
    throws JMSException
  {
    return take();
  }

  /**
   * A session that already follows the given transaction (none when null).
   */
  public NorraDexSession getServerSessionFull( javax.transaction.Transaction transaction )
    throws JMSException
  {
    NorraDexSession session = take();
    session.setTransaction( transaction );
    return session;
  }

  private NorraDexSession take()
    throws JMSException
  {
    synchronized ( this )
    {
      long end = timeout > 0 ? System.currentTimeMillis() + timeout : 0;
      while ( true )
      {
        if ( destroyed )
          throw new IllegalStateException( "The sessions of " + name + " are closed" );
        if ( !idle.isEmpty() )
          return (NorraDexSession) idle.removeFirst();
        if ( maxSessions <= 0 || sessions.size() < maxSessions )
          break;

        long wait = end == 0 ? 0 : end - System.currentTimeMillis();
        if ( end != 0 && wait <= 0 )
          throw new JMSException( "No free JMS session for " + name + " within " + timeout + " ms" );
        try
        {
          wait( wait );
        }
        catch ( InterruptedException e )
        {
          throw new JMSException( "Interrupted waiting for a JMS session for " + name );
        }
      }

      NorraDexSession session = createSession();
      sessions.add( session );
      return session;
    }
  }

  private NorraDexSession createSession()
    throws JMSException
  {
    if ( connection == null )
    {
      connection = username == null ? factory.createConnection() : factory.createConnection( username, password );
      connection.start();
    }

    Session session = connection.createSession( transacted, acknowledgeMode );
    try
    {
      MessageConsumer consumer = durable && destination instanceof Topic
        ? session.createDurableSubscriber( (Topic) destination, subscriptionName, messageSelector, false )
        : session.createConsumer( destination, messageSelector );
      return new NorraDexSession( this, session, consumer );
    }
    catch ( JMSException e )
    {
      session.close();
      throw e;
    }
  }

  /**
   * A session comes back; a failed one is closed, and a new one is made when next needed.
   */
  synchronized void release( NorraDexSession session, boolean failed )
  {
    if ( failed || destroyed )
    {
      sessions.remove( session );
      session.close();
    }
    else if ( sessions.contains( session ) && !idle.contains( session ) )
      idle.addLast( session );
    notifyAll();
  }

  /**
   * No session is handed out any more; those in use may still be given back.
   */
  public synchronized void markDestroyed()
  {
    destroyed = true;
    notifyAll();
  }

  /**
   * Closes the connection, and with it every session and consumer, so that a listener waiting
   * for a message wakes up.
   */
  public synchronized void destroy()
  {
    destroyed = true;
    idle.clear();
    sessions.clear();
    try
    {
      if ( connection != null )
        connection.close();
    }
    catch ( JMSException e )
    {
      log( "Error closing the JMS connection of " + name, e );
    }
    connection = null;
    notifyAll();
  }

  void log( String message, Throwable throwable )
  {
    if ( server != null )
      server.log( message, throwable );
    else
    {
      System.err.println( message + ": " + throwable );
    }
  }

  public String toString()
  {
    return "[JMS sessions of " + name + " on " + ( destinationLocation != null ? destinationLocation : String.valueOf( destination ) ) + " (" + destinationType + ") from " + factoryLocation + "]";
  }
}
