package com.dorbevel.server.jms;

import java.io.Serializable;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.XAConnectionFactory;
import javax.jms.XAQueueConnectionFactory;
import javax.jms.XATopicConnectionFactory;

/**
 * A connection factory wrapper. If the wrapped factory is used for XA,
 * the XA connections it creates are wrapped in CMT connections;
 * otherwise plain connections are returned. */  
public final class CMTConnectionFactory
  implements Serializable, ConnectionFactory, QueueConnectionFactory,
             TopicConnectionFactory
{
  /* Holds the wrapped connection factory. */
  private final Object m_fact;

  /* Flag to decide if XA or non-XA connections will be created. */
  private final boolean m_isXA;

  /**
   * Return a new CMTConnectionFactory that wraps the given
   * connection factory object.
   * @param fact The connection factory to wrap.
   * @param isXA Should the factory create XA connections? */  
  public CMTConnectionFactory (final Object fact, final boolean isXA)
  {
    // When isXA is true, fact must implement XAQueueConnectionFactory for queue calls and
    // XATopicConnectionFactory for topic calls. When it is false, fact must implement
    // QueueConnectionFactory or TopicConnectionFactory. Otherwise the cast in the create method
    // throws ClassCastException. Serializing this wrapper succeeds only if fact is serializable.
    m_fact = fact;
    m_isXA = isXA;
  }

  /**
   * Return a new CMTConnectionFactory that wraps the given
   * connection factory object. The factory is assumed to support
   * XAConnection creation if and only if it is an XAConnectionFactory,
   * XAQueueConnectionFactory or XATopicConnectionFactory.
   * @param fact The connection factory to wrap. */  
  public CMTConnectionFactory (final Object fact)
  {
    // A factory implementing any one of the three XA interfaces is treated as XA, even if it
    // implements only one of the queue or topic variants.
    this (fact, fact instanceof XAConnectionFactory ||
                fact instanceof XAQueueConnectionFactory ||
                fact instanceof XATopicConnectionFactory);
  }

  /**
   * Obtain the wrapped factory.
   * @return The wrapped factory. */  
  public Object unwrap ()
  {
    return m_fact;
  }

  public String toString ()
  {
    return "CMTConnectionFactory[" + m_fact + "]";
  }

  ///////////////////////////////////////////////////////////////////////////
  // implementation of javax.jms.QueueConnectionFactory
  ///////////////////////////////////////////////////////////////////////////

  /**
   * Create a queue connection, that supports distributed
   * transactions if and only if this factory does.
   * @return The new queue connection. */  
  public synchronized QueueConnection createQueueConnection ()
    throws JMSException
  {
    // On the XA path the connection is wrapped, so its transacted sessions become XA sessions.
    // Otherwise the wrapped factory's connection is returned unchanged. The method is
    // synchronized, so creation through one wrapper is serialized.
    return m_isXA ? new CMTQueueConnection (((XAQueueConnectionFactory)m_fact).createXAQueueConnection ()) : ((QueueConnectionFactory)m_fact).createQueueConnection ();
  }

  /**
   * Create a queue connection with a given credential, that
   * supports distributed transactions if and only if this
   * factory does.
   * @return The new queue connection. */  
  public synchronized QueueConnection createQueueConnection (final String user,
                                                             final String pass)
    throws JMSException
  {
    return m_isXA ? new CMTQueueConnection (((XAQueueConnectionFactory)m_fact).createXAQueueConnection (user, pass)) : ((QueueConnectionFactory)m_fact).createQueueConnection (user, pass);
  }

  ///////////////////////////////////////////////////////////////////////////
  // implementation of javax.jms.TopicConnectionFactory
  ///////////////////////////////////////////////////////////////////////////

  /**
   * Create a topic connection, that supports distributed
   * transactions if and only if this factory does.
   * @return The new topic connection. */  
  public synchronized TopicConnection createTopicConnection ()
    throws JMSException
  {
    // Same choice as for queues. The XA topic connection is wrapped in CMTTopicConnection.
    return m_isXA ? new CMTTopicConnection (((XATopicConnectionFactory)m_fact).createXATopicConnection ()) : ((TopicConnectionFactory)m_fact).createTopicConnection ();
  }

  /**
   * Create a topic connection with a given credential, that
   * supports distributed transactions if and only if this
   * factory does.
   * @return The new topic connection. */  
  public synchronized TopicConnection createTopicConnection (final String user,
                                                             final String pass)
    throws JMSException
  {
    return m_isXA ? new CMTTopicConnection (((XATopicConnectionFactory)m_fact).createXATopicConnection (user, pass)) : ((TopicConnectionFactory)m_fact).createTopicConnection (user, pass);
  }

  // JMS 1.1 members, delegated

  public synchronized Connection createConnection() throws JMSException
  {
    return m_isXA ? ((XAConnectionFactory)m_fact).createXAConnection() : ((ConnectionFactory)m_fact).createConnection();
  }

  public synchronized Connection createConnection(final String user, final String pass) throws JMSException
  {
    return m_isXA ? ((XAConnectionFactory)m_fact).createXAConnection(user, pass) : ((ConnectionFactory)m_fact).createConnection(user, pass);
  }
}
