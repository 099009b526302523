/*
 * Implements QueueConnection over an XAQueueConnection. Only session creation differs from plain
 * delegation: a transacted request gets a new XA queue session wrapped in CMTQueueSession, whose
 * senders and receivers are wrapped as well, while a non-transacted request gets the underlying
 * connection's ordinary queue session. createSession routes through the same choice, so the JMS
 * 1.1 entry point and the queue-specific one behave alike. Everything else, including start, stop
 * and close, passes straight to the wrapped connection.
 */
package com.dorbevel.server.jms;

import javax.jms.Topic;
import javax.jms.Session;
import javax.jms.Destination;
import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.ServerSessionPool;
import javax.jms.XAQueueConnection;

/**
 * A QueueConnection wrapper around an XAQueueConnection. Transacted
 * sessions are created as XA sessions and wrapped in CMTQueueSessions. */  
public final class CMTQueueConnection implements QueueConnection
{
  private final XAQueueConnection m_conn;

  /**
   * Obtain a reference to a CMTQueueConnection that wraps
   * a given XAQueueConnection. */  
  CMTQueueConnection (final XAQueueConnection conn)
  {
    // Package-private; CMTConnectionFactory builds these from the XA queue connections it creates.
    m_conn = conn;
  }

  /**
   * Obtain the wrapped XAQueueConnection. */  
  public XAQueueConnection unwrap ()
  {
    return m_conn;
  }

  public String toString ()
  {
    return "CMTQueueConnection[" + m_conn + "]";
  }

  ///////////////////////////////////////////////////////////////////////////
  // Implementation of javax.jms.QueueConnection
  ///////////////////////////////////////////////////////////////////////////

  public void close () throws JMSException
  {
    // Sessions created here are not tracked by this class, so closing them is left to the wrapped
    // connection.
    m_conn.close ();
  }

  public ConnectionConsumer createConnectionConsumer (final Queue q,
                                                      final String selector,
                                                      final ServerSessionPool pool,
                                                      final int maxMsgs)
    throws JMSException
  {
    return m_conn.createConnectionConsumer (q, selector, pool, maxMsgs);
  }

  public QueueSession createQueueSession (final boolean xact,
                                          final int ackMode)
    throws JMSException
  {
    // For xact true, ackMode is not used, because createXAQueueSession takes no arguments; for
    // false, both arguments go to createQueueSession unchanged.
    return xact ? new CMTQueueSession (m_conn.createXAQueueSession ()) : m_conn.createQueueSession (xact, ackMode);
  }

  public String getClientID () throws JMSException
  {
    return m_conn.getClientID ();
  }

  public ExceptionListener getExceptionListener () throws JMSException
  {
    return m_conn.getExceptionListener ();
  }

  public ConnectionMetaData getMetaData () throws JMSException
  {
    return m_conn.getMetaData ();
  }

  public void setClientID (final String id) throws JMSException
  {
    m_conn.setClientID (id);
  }

  public void setExceptionListener (final ExceptionListener listener)
    throws JMSException
  {
    m_conn.setExceptionListener (listener);
  }

  public void start () throws JMSException
  {
    m_conn.start ();
  }

  public void stop () throws JMSException
  {
    m_conn.stop ();
  }

  // JMS 1.1 members, delegated

  public ConnectionConsumer createConnectionConsumer(Destination d, String selector, ServerSessionPool pool, int maxMsgs) throws JMSException
  {
    return m_conn.createConnectionConsumer(d, selector, pool, maxMsgs);
  }

  /**
   * Passed straight through even though this is a queue connection; the wrapped connection decides
   * whether a topic consumer can be made.
   */
  public ConnectionConsumer createDurableConnectionConsumer(Topic t, String name, String selector, ServerSessionPool pool, int maxMsgs) throws JMSException
  {
    return m_conn.createDurableConnectionConsumer(t, name, selector, pool, maxMsgs);
  }

  public Session createSession(boolean xact, int ackMode) throws JMSException
  {
    return createQueueSession(xact, ackMode);
  }
}
