/*
 * Wraps a JMS queue receiver so that each synchronous receive first lets its CMTQueueSession
 * enlist in the calling thread's transaction. Close, listener, selector and queue calls go
 * straight to the wrapped receiver, and unwrap exposes it.
 */
package com.dorbevel.server.jms;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueReceiver;

/**
 * Wraps a receiver with its owning CMTQueueSession, so that synchronous receives first run the
 * session's checkForCMT.
 */
public final class CMTQueueReceiver
  implements QueueReceiver
{
  CMTQueueReceiver( CMTQueueSession sess, QueueReceiver recv )
  {
    m_sess = sess;
    m_recv = recv;
  }

  public QueueReceiver unwrap()
  {
    return m_recv;
  }

  public String toString()
  {
    return "CMTQueueReceiver[" + m_sess + "," + m_recv + "]";
  }

  public void close()
    throws JMSException
  {
    m_recv.close();
  }

  public MessageListener getMessageListener()
    throws JMSException
  {
    return m_recv.getMessageListener();
  }

  public String getMessageSelector()
    throws JMSException
  {
    return m_recv.getMessageSelector();
  }

  public Queue getQueue()
    throws JMSException
  {
    return m_recv.getQueue();
  }

  public synchronized Message receive()
    throws JMSException
  {
    // checkForCMT runs before the receive so the message is taken while the session is enlisted in
    // the current transaction.
    m_sess.checkForCMT();
    return m_recv.receive();
  }

  public synchronized Message receive( long ms )
    throws JMSException
  {
    m_sess.checkForCMT();
    return m_recv.receive( ms );
  }

  public synchronized Message receiveNoWait()
    throws JMSException
  {
    m_sess.checkForCMT();
    return m_recv.receiveNoWait();
  }

  public void setMessageListener( MessageListener listener )
    throws JMSException
  {
    // Messages delivered to a listener set here come from the wrapped receiver directly and do not
    // pass through checkForCMT.
    m_recv.setMessageListener( listener );
  }

  private final CMTQueueSession m_sess;
  private final QueueReceiver m_recv;
}
