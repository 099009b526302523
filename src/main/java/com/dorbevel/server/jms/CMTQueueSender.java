/*
 * Wraps a QueueSender handed out by CMTQueueSession. All six send overloads, the Queue-typed and
 * the Destination-typed ones alike, are synchronized on this wrapper. Getters, setters and close
 * go straight to the wrapped sender without locking or checks.
 */
package com.dorbevel.server.jms;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueSender;

/**
 * A wrapper for QueueSenders that has the session run checkForCMT before each send. */  
public final class CMTQueueSender implements QueueSender
{
  /**
   * The creating CMTQueueSession, which passes itself in createSender, createProducer and nowhere
   * else; only its checkForCMT is used here.
   */
  private final CMTQueueSession m_sess;
  private final QueueSender m_snd;

  CMTQueueSender (final CMTQueueSession sess, final QueueSender snd)
  {
    m_sess = sess;
    m_snd = snd;
  }

  /**
   * Obtain the wrapped QueueSender. */  
  public QueueSender unwrap ()
  {
    // Sends made directly on the returned sender skip checkForCMT.
    return m_snd;
  }

  public String toString ()
  {
    return "CMTQueueSender[" + m_sess + "," + m_snd + "]";
  }

  ///////////////////////////////////////////////////////////////////////////
  // Implementation of javax.jms.QueueSender
  ///////////////////////////////////////////////////////////////////////////

  public void close () throws JMSException
  {
    // Closes only the wrapped sender; the session stays open.
    m_snd.close ();
  }

  public int getDeliveryMode () throws JMSException
  {
    return m_snd.getDeliveryMode ();
  }

  public boolean getDisableMessageID () throws JMSException
  {
    return m_snd.getDisableMessageID ();
  }

  public boolean getDisableMessageTimestamp () throws JMSException
  {
    return m_snd.getDisableMessageTimestamp ();
  }

  public int getPriority () throws JMSException
  {
    return m_snd.getPriority ();
  }

  public Queue getQueue () throws JMSException
  {
    return m_snd.getQueue ();
  }

  public long getTimeToLive () throws JMSException
  {
    return m_snd.getTimeToLive ();
  }

  /**
   * Holding this wrapper's lock across the check and the send keeps another send through the same
   * wrapper from running between them.
   */
  public synchronized void send (final Queue q, final Message msg) throws JMSException
  {
    // Checked before delegation, so if checkForCMT throws, the message is never handed to the
    // wrapped sender.
    m_sess.checkForCMT ();
    m_snd.send (q, msg);
  }

  public synchronized void send (final Queue q, final Message msg, final int deliveryMode,
                                 final int priority, final long ttl) throws JMSException
  {
    m_sess.checkForCMT ();
    m_snd.send (q, msg, deliveryMode, priority, ttl);
  }

  public synchronized void send (final Message msg) throws JMSException
  {
    m_sess.checkForCMT ();
    m_snd.send (msg);
  }

  public synchronized void send (final Message msg, final int deliveryMode,
                                 final int priority, final long ttl) throws JMSException
  {
    m_sess.checkForCMT ();
    m_snd.send (msg, deliveryMode, priority, ttl);
  }

  public void setDeliveryMode (final int deliveryMode) throws JMSException
  {
    m_snd.setDeliveryMode (deliveryMode);
  }

  public void setDisableMessageID (final boolean noMsgID) throws JMSException
  {
    m_snd.setDisableMessageID (noMsgID);
  }

  public void setDisableMessageTimestamp (final boolean noTimestamp) throws JMSException
  {
    m_snd.setDisableMessageTimestamp (noTimestamp);
  }

  public void setPriority (final int priority) throws JMSException
  {
    m_snd.setPriority (priority);
  }

  public void setTimeToLive (final long ttl) throws JMSException
  {
    m_snd.setTimeToLive (ttl);
  }

  // JMS 1.1 members, delegated

  public Destination getDestination() throws JMSException
  {
    return m_snd.getDestination();
  }

  /**
   * The JMS 1.1 Destination overloads get the same check and lock as the Queue ones, so a sender
   * used through the MessageProducer interface is covered too.
   */
  public synchronized void send(Destination d, Message msg) throws JMSException
  {
    m_sess.checkForCMT();
    m_snd.send(d, msg);
  }

  public synchronized void send(Destination d, Message msg, int deliveryMode, int priority, long ttl) throws JMSException
  {
    m_sess.checkForCMT();
    m_snd.send(d, msg, deliveryMode, priority, ttl);
  }
}
