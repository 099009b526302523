/*
 * Adds the queue-domain and topic-domain session factories and connection-consumer overloads to
 * the inherited JMS 1.1 connection. Each session factory takes the connection lock, checks the
 * domain, runs assertSession, and then builds a DorbevelSession tagged with the domain number it
 * was asked for.
 */
package com.dorbevel.server.jms;

import java.net.InetAddress;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.ServerSessionPool;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;

/**
 * The connection the factories create: a JMS 1.1 connection that also has the sessions of the
 * queue and topic domains. A connection of the queue (0) or topic (1) domain refuses the other
 * domain's sessions.
 */
public class DorbevelDomainConnection
  extends DorbevelConnection
  implements QueueConnection, TopicConnection
{
  /**
   * Package-private, so only code in this package creates these connections; every argument goes
   * unchanged to the base connection.
   */
  DorbevelDomainConnection( InetAddress addr, int port, String user, String pass, String clientID, boolean isXA, int domain )
    throws JMSException
  {
    super( addr, port, user, pass, clientID, isXA, domain );
  }

  public final synchronized QueueSession createQueueSession( boolean transacted, int ackMode )
    throws JMSException
  {
    // The lock is released in finally, so it is freed even when the domain check or assertSession
    // throws.
    lock( "createQueueSession" );
    try
    {
      JMSUtils.assertDomain( this, 0, getDomain() );
      assertSession();
      // The last argument 0 tags the new session with the queue domain.
      return new DorbevelSession( this, transacted, ackMode, false, 0 );
    }
    finally
    {
      // Runs on every path out of the try, including the exceptions thrown by the two checks.
      unlock();
    }
  }

  public final synchronized TopicSession createTopicSession( boolean transacted, int ackMode )
    throws JMSException
  {
    lock( "createTopicSession" );
    try
    {
      JMSUtils.assertDomain( this, 1, getDomain() );
      assertSession();
      // The last argument 1 tags the session with the topic domain, matching the check above.
      return new DorbevelSession( this, transacted, ackMode, false, 1 );
    }
    finally
    {
      unlock();
    }
  }

  public final ConnectionConsumer createConnectionConsumer( Queue q, String selector, ServerSessionPool pool, int maxMessages )
    throws JMSException
  {
    // Without the cast to Destination, overload resolution would pick this same Queue overload and
    // the call would recurse forever; the cast routes it to the inherited Destination version.
    return createConnectionConsumer( (javax.jms.Destination) q, selector, pool, maxMessages );
  }

  public final ConnectionConsumer createConnectionConsumer( Topic t, String selector, ServerSessionPool pool, int maxMessages )
    throws JMSException
  {
    // The Destination cast matters here for the same reason as the Queue overload: it avoids
    // calling this method again.
    return createConnectionConsumer( (javax.jms.Destination) t, selector, pool, maxMessages );
  }
}
