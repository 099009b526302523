/*
 * Implements QueueSession over an XAQueueSession, keeping both the XA session and the plain queue
 * session it exposes. Most methods delegate to the plain session. The factories for receivers,
 * senders, consumers and producers instead wrap queue results in CMTQueueReceiver or
 * CMTQueueSender with this session as owner, and CMTQueueSender calls back into the checkForCMT
 * this class inherits from CMTBase before each send. Topic calls, and consumers or producers for
 * non-queue destinations, return the plain session's objects unwrapped.
 */
package com.dorbevel.server.jms;

import java.io.Serializable;

import javax.jms.TopicSubscriber;
import javax.jms.Topic;
import javax.jms.TemporaryTopic;
import javax.jms.MessageProducer;
import javax.jms.MessageConsumer;
import javax.jms.Destination;
import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TextMessage;
import javax.jms.XAQueueSession;

/**
 * A QueueSession wrapper around an XAQueueSession. */
public final class CMTQueueSession
  extends CMTBase
  implements QueueSession
{
  /* Holds the wrapped session. */
  private final QueueSession m_sess;

  /* Holds the corresponding XA-aware session. */
  private final XAQueueSession m_xa;

  /**
   * Obtain a new CMTQueueSession that wraps a given XAQueueSession. */
  CMTQueueSession (final XAQueueSession sess)
    throws JMSException
  {
    // The XA resource is read before either field is set, because super must come first; a
    // JMSException from it or from getQueueSession aborts construction.
    super (sess.getXAResource ());
    m_xa = sess;
    // Every delegating method uses this plain session; m_xa is kept only for unwrap and toString.
    m_sess = m_xa.getQueueSession ();
  }

  /**
   * Obtain the XAQueueSession that was wrapped by this CMTQueueSession. */
  public XAQueueSession unwrap ()
  {
    return m_xa;
  }

  public String toString ()
  {
    return "CMTQueueSession[" + m_xa + "," + m_sess + "]";
  }

  ///////////////////////////////////////////////////////////////////////////
  // implementation of javax.jms.QueueSession
  ///////////////////////////////////////////////////////////////////////////

  public void close () throws JMSException
  {
    m_sess.close ();
  }

  public void commit () throws JMSException
  {
    m_sess.commit ();
  }

  public QueueBrowser createBrowser (final Queue q)
    throws JMSException
  {
    return m_sess.createBrowser (q);
  }

  public QueueBrowser createBrowser (final Queue q, final String selector)
    throws JMSException
  {
    return m_sess.createBrowser (q, selector);
  }

  public BytesMessage createBytesMessage () throws JMSException
  {
    return m_sess.createBytesMessage ();
  }

  public MapMessage createMapMessage () throws JMSException
  {
    return m_sess.createMapMessage ();
  }

  public Message createMessage () throws JMSException
  {
    return m_sess.createMessage ();
  }

  public ObjectMessage createObjectMessage () throws JMSException
  {
    return m_sess.createObjectMessage ();
  }

  public ObjectMessage createObjectMessage (final Serializable body)
    throws JMSException
  {
    return m_sess.createObjectMessage (body);
  }

  public Queue createQueue (final String qName) throws JMSException
  {
    return m_sess.createQueue (qName);
  }

  public QueueReceiver createReceiver (final Queue q)
    throws JMSException
  {
    // The plain receiver is wrapped with this session as its owner, the same way senders are.
    return new CMTQueueReceiver (this, m_sess.createReceiver (q));
  }

  public QueueReceiver createReceiver (final Queue q, final String selector)
    throws JMSException
  {
    return new CMTQueueReceiver (this, m_sess.createReceiver (q, selector));
  }

  public QueueSender createSender (final Queue q)
    throws JMSException
  {
    // Wrapped so every send on the result runs this session's checkForCMT first.
    return new CMTQueueSender (this, m_sess.createSender (q));
  }

  public StreamMessage createStreamMessage () throws JMSException
  {
    return m_sess.createStreamMessage ();
  }

  public TemporaryQueue createTemporaryQueue () throws JMSException
  {
    return m_sess.createTemporaryQueue ();
  }

  public TextMessage createTextMessage () throws JMSException
  {
    return m_sess.createTextMessage ();
  }

  public TextMessage createTextMessage (final String body)
    throws JMSException
  {
    return m_sess.createTextMessage (body);
  }

  public MessageListener getMessageListener () throws JMSException
  {
    return m_sess.getMessageListener ();
  }

  /**
   * Reports the plain session's own flag; it is not forced to true, even though CMTQueueConnection
   * creates this wrapper only for transacted requests.
   */
  public boolean getTransacted () throws JMSException
  {
    return m_sess.getTransacted ();
  }

  public void recover () throws JMSException
  {
    m_sess.recover ();
  }

  public void rollback () throws JMSException
  {
    m_sess.rollback ();
  }

  public void run ()
  {
    m_sess.run ();
  }

  public void setMessageListener (final MessageListener listener)
    throws JMSException
  {
    m_sess.setMessageListener (listener);
  }

  // JMS 1.1 members, delegated

  public MessageConsumer createConsumer(Destination d) throws JMSException
  {
    // A Queue destination takes the same wrapped-receiver path as createReceiver; any other
    // destination, such as a Topic, gets the plain consumer with no wrapper.
    if (d instanceof Queue)
      return new CMTQueueReceiver (this, m_sess.createReceiver ((Queue) d));
    return m_sess.createConsumer(d);
  }

  public MessageConsumer createConsumer(Destination d, String selector) throws JMSException
  {
    if (d instanceof Queue)
      return new CMTQueueReceiver (this, m_sess.createReceiver ((Queue) d, selector));
    return m_sess.createConsumer(d, selector);
  }

  public MessageConsumer createConsumer(Destination d, String selector, boolean noLocal) throws JMSException
  {
    if (d instanceof Queue)
      return new CMTQueueReceiver (this, m_sess.createReceiver ((Queue) d, selector));
    return m_sess.createConsumer(d, selector, noLocal);
  }

  public int getAcknowledgeMode() throws JMSException
  {
    return m_sess.getAcknowledgeMode();
  }

  public MessageProducer createProducer(Destination d) throws JMSException
  {
    // A null destination also takes the queue path, since casting null to Queue succeeds, so the
    // result is still a CMTQueueSender with the check on every send.
    if (d == null || d instanceof Queue)
      return new CMTQueueSender (this, m_sess.createSender ((Queue) d));
    // Non-queue producers, such as those for a Topic, are returned unwrapped, so their sends skip
    // checkForCMT.
    return m_sess.createProducer(d);
  }

  public Topic createTopic(String name) throws JMSException
  {
    return m_sess.createTopic(name);
  }

  public TemporaryTopic createTemporaryTopic() throws JMSException
  {
    return m_sess.createTemporaryTopic();
  }

  public TopicSubscriber createDurableSubscriber(Topic t, String name) throws JMSException
  {
    // Durable topic subscribers are returned unwrapped.
    return m_sess.createDurableSubscriber(t, name);
  }

  public TopicSubscriber createDurableSubscriber(Topic t, String name, String selector, boolean noLocal) throws JMSException
  {
    return m_sess.createDurableSubscriber(t, name, selector, noLocal);
  }

  public void unsubscribe(String name) throws JMSException
  {
    m_sess.unsubscribe(name);
  }
}
