/*
 * Wraps a TopicPublisher together with the CMTTopicSession it belongs to. Every publish and send
 * overload first calls the session's checkForCMT and then forwards the same arguments to the
 * wrapped publisher. Getters, setters and close forward directly, without that call. The sending
 * methods are synchronized on the wrapper, so concurrent sends through one wrapper run one at a
 * time. unwrap hands out the wrapped publisher itself.
 */
package com.dorbevel.server.jms;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Topic;
import javax.jms.TopicPublisher;

public final class CMTTopicPublisher
  implements TopicPublisher
{
  /**
   * Package-private, so only code in this package can build a wrapper; both references are final
   * and never change afterwards.
   */
  CMTTopicPublisher(CMTTopicSession sess, TopicPublisher pub)
  {
    m_sess = sess;
    m_pub  = pub;
  }

  //==========================================================================
  // UNWRAPPER
  //==========================================================================

  public TopicPublisher unwrap()
  {
    // Messages sent through the returned publisher skip the session's checkForCMT call that every
    // publish and send on this wrapper makes.
    return m_pub;
  }

  public String toString()
  {
    return "CMTTopicPublisher["+m_sess+","+m_pub+"]";
  }

  //==========================================================================
  // METHODS DELEGATED TO UNDERLYING PUBLISHER
  //==========================================================================

  public void close()
    throws JMSException
  {
    // Not synchronized, so it can run while another thread is inside a synchronized publish or
    // send on this wrapper.
    m_pub.close();
  }

  public int getDeliveryMode()
    throws JMSException
  {
    return m_pub.getDeliveryMode();
  }

  public boolean getDisableMessageID()
    throws JMSException
  {
    return m_pub.getDisableMessageID();
  }

  public boolean getDisableMessageTimestamp()
    throws JMSException
  {
    return m_pub.getDisableMessageTimestamp();
  }

  public int getPriority()
    throws JMSException
  {
    return m_pub.getPriority();
  }

  public long getTimeToLive()
    throws JMSException
  {
    return m_pub.getTimeToLive();
  }

  public Topic getTopic()
    throws JMSException
  {
    return m_pub.getTopic();
  }

  public synchronized void publish(Topic t, Message msg)
    throws JMSException
  {
    // The session check runs before forwarding, so if it throws, nothing reaches the wrapped
    // publisher.
    m_sess.checkForCMT();
    m_pub.publish(t, msg);
  }

  public synchronized void publish(Topic t, Message msg,
                                   int deliveryMode, int priority, long ttl)
    throws JMSException
  {
    m_sess.checkForCMT();
    m_pub.publish(t, msg, deliveryMode, priority, ttl);
  }

  public synchronized void publish(Message msg)
    throws JMSException
  {
    m_sess.checkForCMT();
    m_pub.publish(msg);
  }

  public synchronized void publish(Message msg, int deliveryMode, int priority, long ttl)
    throws JMSException
  {
    m_sess.checkForCMT();
    m_pub.publish(msg, deliveryMode, priority, ttl);
  }

  public void setDeliveryMode(int deliveryMode)
    throws JMSException
  {
    m_pub.setDeliveryMode(deliveryMode);
  }

  public void setDisableMessageID(boolean noMsgID)
    throws JMSException
  {
    m_pub.setDisableMessageID(noMsgID);
  }

  public void setDisableMessageTimestamp(boolean noTimestamp)
    throws JMSException
  {
    m_pub.setDisableMessageTimestamp(noTimestamp);
  }

  public void setPriority(int priority)
    throws JMSException
  {
    m_pub.setPriority(priority);
  }

  public void setTimeToLive(long ttl)
    throws JMSException
  {
    m_pub.setTimeToLive(ttl);
  }

  //==========================================================================
  // INSTANCE VARIABLES
  //==========================================================================

  private final CMTTopicSession   m_sess;
  /**
   * Every call on this class forwards to this publisher; m_sess is used only for checkForCMT and
   * in toString.
   */
  private final TopicPublisher    m_pub;

  // JMS 1.1 members, delegated

  public Destination getDestination() throws JMSException
  {
    return m_pub.getDestination();
  }

  /**
   * The JMS 1.1 send overloads repeat the publish pattern: session check first, then forward
   * unchanged.
   */
  public synchronized void send(Destination d, Message msg) throws JMSException
  {
    m_sess.checkForCMT();
    m_pub.send(d, msg);
  }

  public synchronized void send(Destination d, Message msg, int deliveryMode, int priority, long ttl) throws JMSException
  {
    m_sess.checkForCMT();
    m_pub.send(d, msg, deliveryMode, priority, ttl);
  }

  public synchronized void send(Message msg) throws JMSException
  {
    m_sess.checkForCMT();
    m_pub.send(msg);
  }

  public synchronized void send(Message msg, int deliveryMode, int priority, long ttl) throws JMSException
  {
    m_sess.checkForCMT();
    m_pub.send(msg, deliveryMode, priority, ttl);
  }
}
