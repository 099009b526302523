/*
 * Wraps a TopicSubscriber together with its CMTTopicSession. Each of the three receive calls first
 * runs the session's checkForCMT and then forwards to the wrapped subscriber, under the wrapper's
 * monitor. All other methods forward directly, with neither the check nor synchronization.
 */
package com.dorbevel.server.jms;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

public final class CMTTopicSubscriber
  implements TopicSubscriber
{
  CMTTopicSubscriber(CMTTopicSession sess, TopicSubscriber sub)
  {
    m_sess = sess;
    m_sub = sub;
  }

  //==========================================================================
  // UNWRAPPER
  //==========================================================================

  public TopicSubscriber unwrap()
  {
    // A receive through the returned subscriber skips the checkForCMT call made here.
    return m_sub;
  }

  public String toString()
  {
    return "CMTTopicSubscriber["+m_sess+","+m_sub+"]";
  }

  //==========================================================================
  // METHODS DELEGATED TO UNDERLYING SUBSCRIBER
  //==========================================================================

  public void close()
    throws JMSException
  {
    m_sub.close();
  }

  public MessageListener getMessageListener()
    throws JMSException
  {
    return m_sub.getMessageListener();
  }

  public String getMessageSelector()
    throws JMSException
  {
    return m_sub.getMessageSelector();
  }

  public boolean getNoLocal()
    throws JMSException
  {
    return m_sub.getNoLocal();
  }

  public Topic getTopic()
    throws JMSException
  {
    return m_sub.getTopic();
  }

  public synchronized Message receive()
    throws JMSException
  {
    // Because this method is synchronized, a blocking receive() holds the wrapper's lock until a
    // message arrives, so other receive calls on the same wrapper wait meanwhile.
    m_sess.checkForCMT();
    return m_sub.receive();
  }

  public synchronized Message receive(long ms)
    throws JMSException
  {
    m_sess.checkForCMT();
    return m_sub.receive(ms);
  }

  public synchronized Message receiveNoWait()
    throws JMSException
  {
    m_sess.checkForCMT();
    return m_sub.receiveNoWait();
  }

  public void setMessageListener(MessageListener listener)
    throws JMSException
  {
    // The listener is passed straight through; no session check guards asynchronous delivery.
    m_sub.setMessageListener(listener);
  }

  //==========================================================================
  // INSTANCE VARIABLES
  //==========================================================================

  private final CMTTopicSession    m_sess;
  private final TopicSubscriber    m_sub;
}
