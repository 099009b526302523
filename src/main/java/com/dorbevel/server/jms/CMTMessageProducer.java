/*
 * Wraps a MessageProducer handed out by a CMTSession and forwards each call to it. Only the four
 * send overloads add anything: each holds this wrapper's lock and calls the owning session's
 * checkForCMT before delegating.
 */
package com.dorbevel.server.jms;

import javax.jms.Message;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageProducer;

/**
 * A wrapper around a MessageProducer. */  
public final class CMTMessageProducer implements MessageProducer
{
  /* The owning session. */
  private final CMTSession m_sess;

  /* The wrapped producer. */
  private final MessageProducer m_prod;

  /**
   * Obtain a new CMTMessageProducer. */  
  CMTMessageProducer (final CMTSession sess, final MessageProducer prod)
  {
    m_sess = sess;
    // Package-private, so only code in this package can create one.
    m_prod = prod;
  }

  /**
   * Obtain the wrapped MessageProducer. */  
  public MessageProducer unwrap ()
  {
    // Sends made directly on the returned producer skip checkForCMT.
    return m_prod;
  }

  public String toString ()
  {
    return "CMTMessageProducer[" + m_sess + "," + m_prod + "]";
  }

  ///////////////////////////////////////////////////////////////////////////
  // Implementation of javax.jms.MessageProducer
  ///////////////////////////////////////////////////////////////////////////

  public void close () throws JMSException
  {
    // Closes only the wrapped producer; the owning session is not told.
    m_prod.close ();
  }

  public int getDeliveryMode () throws JMSException
  {
    return m_prod.getDeliveryMode ();
  }

  public boolean getDisableMessageID () throws JMSException
  {
    return m_prod.getDisableMessageID ();
  }

  public boolean getDisableMessageTimestamp () throws JMSException
  {
    return m_prod.getDisableMessageTimestamp ();
  }

  public int getPriority () throws JMSException
  {
    return m_prod.getPriority ();
  }

  public long getTimeToLive () throws JMSException
  {
    return m_prod.getTimeToLive ();
  }

  public void setDeliveryMode (final int deliveryMode) throws JMSException
  {
    // Settings go to the wrapped producer, so they also apply to sends made through unwrap().
    m_prod.setDeliveryMode (deliveryMode);
  }

  public void setDisableMessageID (final boolean noMsgID) throws JMSException
  {
    m_prod.setDisableMessageID (noMsgID);
  }

  public void setDisableMessageTimestamp (final boolean noTimestamp) throws JMSException
  {
    m_prod.setDisableMessageTimestamp (noTimestamp);
  }

  public void setPriority (final int priority) throws JMSException
  {
    m_prod.setPriority (priority);
  }

  public void setTimeToLive (final long ttl) throws JMSException
  {
    m_prod.setTimeToLive (ttl);
  }

  // JMS 1.1 members, delegated

  public Destination getDestination() throws JMSException
  {
    return m_prod.getDestination();
  }

  public synchronized void send(Destination d, Message msg) throws JMSException
  {
    // Order matters: if checkForCMT throws, the exception propagates and the wrapped producer
    // never sees the message.
    m_sess.checkForCMT();
    m_prod.send(d, msg);
  }

  public synchronized void send(Destination d, Message msg, int deliveryMode, int priority, long ttl) throws JMSException
  {
    m_sess.checkForCMT();
    m_prod.send(d, msg, deliveryMode, priority, ttl);
  }

  public synchronized void send(Message msg) throws JMSException
  {
    m_sess.checkForCMT();
    m_prod.send(msg);
  }

  public synchronized void send(Message msg, int deliveryMode, int priority, long ttl) throws JMSException
  {
    m_sess.checkForCMT();
    m_prod.send(msg, deliveryMode, priority, ttl);
  }
}
