/*
 * Adapts an XATopicConnection to the TopicConnection interface and keeps it in m_conn for every
 * call. Connection-level operations such as start, stop, client ID handling and connection
 * consumers are forwarded unchanged. Sessions are the exception: createTopicSession chooses
 * between an XA-backed CMTTopicSession and an ordinary session, and the JMS 1.1 createSession goes
 * through the same choice.
 */
package com.dorbevel.server.jms;

import javax.jms.Session;
import javax.jms.Destination;
import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.jms.XATopicConnection;

/**
 * Presents an XATopicConnection as a plain TopicConnection. Only session creation differs from
 * straight delegation.
 */
public final class CMTTopicConnection
  implements TopicConnection
{
  /**
   * Package-private. conn is stored as given without a check, so a null conn fails only on the
   * first forwarded call.
   */
  CMTTopicConnection(XATopicConnection conn)
  {
    m_conn = conn;
  }

  //==========================================================================
  // UNWRAPPER
  //==========================================================================

  public XATopicConnection unwrap()
  {
    // Returns the XA connection itself, so callers can create XA sessions directly.
    return m_conn;
  }

  public String toString()
  {
    return "CMTTopicConnection["+m_conn+"]";
  }

  //==========================================================================
  // METHODS DELEGATED TO UNDERLYING CONNECTION
  //==========================================================================

  public void close()
    throws JMSException
  {
    // Sessions made from this connection are not tracked by this class. What closing does to them
    // is left to the wrapped connection.
    m_conn.close();
  }

  public ConnectionConsumer createConnectionConsumer(Topic t, String selector,
                                                     ServerSessionPool pool,
                                                     int maxMsgs)
    throws JMSException
  {
    // Connection consumers draw their sessions from the caller's pool, not from
    // createTopicSession, so they never get a CMTTopicSession wrapper.
    return m_conn.createConnectionConsumer(t, selector, pool, maxMsgs);
  }

  public ConnectionConsumer createDurableConnectionConsumer(Topic t, String name, String selector,
                                                            ServerSessionPool pool, int maxMsgs)
    throws JMSException
  {
    return m_conn.createDurableConnectionConsumer(t, name, selector, pool, maxMsgs);
  }

  public TopicSession createTopicSession(boolean xact, int ackMode)
    throws JMSException
  {
    // Transacted requests get an XA session wrapped in CMTTopicSession, and ackMode is ignored for
    // them. Non-transacted requests get an ordinary session from the wrapped connection, with xact
    // false.
    return (xact ? new CMTTopicSession(m_conn.createXATopicSession())
                 : m_conn.createTopicSession(xact, ackMode));
  }

  public String getClientID()
    throws JMSException
  {
    return m_conn.getClientID();
  }

  public ExceptionListener getExceptionListener()
    throws JMSException
  {
    return m_conn.getExceptionListener();
  }

  public ConnectionMetaData getMetaData()
    throws JMSException
  {
    return m_conn.getMetaData();
  }

  public void setClientID(String id)
    throws JMSException
  {
    m_conn.setClientID(id);
  }

  public void setExceptionListener(ExceptionListener listener)
    throws JMSException
  {
    m_conn.setExceptionListener(listener);
  }

  public void start()
    throws JMSException
  {
    m_conn.start();
  }

  public void stop()
    throws JMSException
  {
    m_conn.stop();
  }

  private final XATopicConnection m_conn;

  // JMS 1.1 members, delegated

  public ConnectionConsumer createConnectionConsumer(Destination d, String selector, ServerSessionPool pool, int maxMsgs) throws JMSException
  {
    // Accepts any Destination, queue or topic, and passes it to the wrapped connection unchanged.
    return m_conn.createConnectionConsumer(d, selector, pool, maxMsgs);
  }

  public Session createSession(boolean xact, int ackMode) throws JMSException
  {
    // Routing through createTopicSession keeps one rule for both entry points. For example,
    // createSession(true, Session.AUTO_ACKNOWLEDGE) returns a CMTTopicSession, while
    // createSession(false, Session.CLIENT_ACKNOWLEDGE) returns the wrapped connection's own topic
    // session with client acknowledgement.
    return createTopicSession(xact, ackMode);
  }
}
