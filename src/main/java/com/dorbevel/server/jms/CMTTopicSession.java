/*
 * Adapts an XATopicSession to TopicSession. The constructor hands the XA resource to CMTBase,
 * keeps the XA session in m_xa and stores its non-XA TopicSession view in m_sess, which nearly
 * every method calls. Commit, rollback, close and the message and destination factories forward to
 * m_sess unchanged. Subscribers and publishers are wrapped together with this session. The JMS 1.1
 * createConsumer and createProducer apply the same wrapping when the destination is a Topic, and
 * fall back to plain delegation for other destinations, so every wrapper created here shares this
 * one session object and, through it, CMTBase.
 */
package com.dorbevel.server.jms;

import java.io.Serializable;

import javax.jms.TemporaryQueue;
import javax.jms.QueueBrowser;
import javax.jms.Queue;
import javax.jms.MessageProducer;
import javax.jms.MessageConsumer;
import javax.jms.Destination;
import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.StreamMessage;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.jms.XATopicSession;

/**
 * Presents an XATopicSession as a TopicSession. Its XA resource goes to CMTBase, and plain
 * operations go to the TopicSession obtained from it.
 */
public final class CMTTopicSession extends CMTBase
  implements TopicSession
{
  CMTTopicSession(XATopicSession sess)
    throws JMSException
  {
    // The XA resource is taken before the topic session is requested. If getTopicSession throws,
    // construction fails and no wrapper exists.
    super(sess.getXAResource());
    m_xa = sess;
    // All delegation below uses this non-XA view. m_xa is kept only for unwrap and toString.
    m_sess = m_xa.getTopicSession();
  }

  //==========================================================================
  // UNWRAPPER
  //==========================================================================

  public XATopicSession unwrap()
  {
    // Returns the XA session, not the TopicSession the calls are delegated to.
    return m_xa;
  }

  public String toString()
  {
    // Lists both the XA session and its topic-session view, as in
    // CMTTopicSession[<m_xa>,<m_sess>].
    return "CMTTopicSession["+m_xa+","+m_sess+"]";
  }

  //==========================================================================
  // METHODS DELEGATED TO UNDERLYING SESSION
  //==========================================================================

  public void close()
    throws JMSException
  {
    // Closes the topic-session view taken from m_xa, not m_xa itself.
    m_sess.close();
  }

  public void commit()
    throws JMSException
  {
    // Commit and rollback act on the non-XA view. This class does not call CMTBase for either.
    m_sess.commit();
  }

  public BytesMessage createBytesMessage()
    throws JMSException
  {
    return m_sess.createBytesMessage();
  }

  public TopicSubscriber createDurableSubscriber(Topic t, String name)
    throws JMSException
  {
    // Subscribers and publishers are wrapped with this session so that their receive and publish
    // calls run checkForCMT on it. Messages, topics and temporary topics are returned unwrapped.
    return new CMTTopicSubscriber(this, m_sess.createDurableSubscriber(t, name));
  }

  public TopicSubscriber createDurableSubscriber(Topic t, String name, String selector, boolean noLocal)
    throws JMSException
  {
    return new CMTTopicSubscriber(this, m_sess.createDurableSubscriber(t, name, selector, noLocal));
  }

  public MapMessage createMapMessage()
    throws JMSException
  {
    return m_sess.createMapMessage();
  }

  public Message createMessage()
    throws JMSException
  {
    return m_sess.createMessage();
  }

  public ObjectMessage createObjectMessage()
    throws JMSException
  {
    return m_sess.createObjectMessage();
  }

  public ObjectMessage createObjectMessage(Serializable body)
    throws JMSException
  {
    return m_sess.createObjectMessage(body);
  }

  public TopicPublisher createPublisher(Topic t)
    throws JMSException
  {
    // Every publisher made here is a CMTTopicPublisher, whether it comes from createPublisher or
    // from createProducer, so its publish and send calls run checkForCMT first.
    return new CMTTopicPublisher(this, m_sess.createPublisher(t));
  }

  public StreamMessage createStreamMessage()
    throws JMSException
  {
    return m_sess.createStreamMessage();
  }

  public TopicSubscriber createSubscriber(Topic t)
    throws JMSException
  {
    return new CMTTopicSubscriber(this, m_sess.createSubscriber(t));
  }

  public TopicSubscriber createSubscriber(Topic t, String selector, boolean noLocal)
    throws JMSException
  {
    return new CMTTopicSubscriber(this, m_sess.createSubscriber(t, selector, noLocal));
  }

  public TemporaryTopic createTemporaryTopic()
    throws JMSException
  {
    return m_sess.createTemporaryTopic();
  }

  public TextMessage createTextMessage()
    throws JMSException
  {
    return m_sess.createTextMessage();
  }

  public TextMessage createTextMessage(String body)
    throws JMSException
  {
    return m_sess.createTextMessage(body);
  }

  public Topic createTopic(String tName)
    throws JMSException
  {
    return m_sess.createTopic(tName);
  }

  public MessageListener getMessageListener()
    throws JMSException
  {
    return m_sess.getMessageListener();
  }

  public boolean getTransacted()
    throws JMSException
  {
    return m_sess.getTransacted();
  }

  public void recover()
    throws JMSException
  {
    m_sess.recover();
  }

  public void rollback()
    throws JMSException
  {
    m_sess.rollback();
  }

  public void run()
  {
    // Runs message delivery on the view. A listener set through setMessageListener is registered
    // on m_sess, not on m_xa.
    m_sess.run();
  }

  public void setMessageListener(MessageListener listener)
    throws JMSException
  {
    m_sess.setMessageListener(listener);
  }

  public void unsubscribe(String name)
    throws JMSException
  {
    // Removes the durable subscription by name on the topic-session view. A CMTTopicSubscriber
    // made for it is not told.
    m_sess.unsubscribe(name);
  }

  //==========================================================================
  // INSTANCE VARIABLES
  //==========================================================================

  private final TopicSession  m_sess;
  private final XATopicSession m_xa;

  // JMS 1.1 members, delegated

  public MessageConsumer createConsumer(Destination d) throws JMSException
  {
    // Any Topic, including a TemporaryTopic, becomes a wrapped subscriber. Any other destination,
    // such as a Queue, gets a plain consumer from m_sess that runs no checkForCMT.
    if (d instanceof Topic) return new CMTTopicSubscriber(this, m_sess.createSubscriber((Topic) d));
    return m_sess.createConsumer(d);
  }

  public MessageConsumer createConsumer(Destination d, String selector) throws JMSException
  {
    // The two-argument form has no noLocal, so false is passed. For example, createConsumer(topic,
    // "price > 10") builds the same wrapped subscriber as createSubscriber(topic, "price > 10",
    // false).
    if (d instanceof Topic) return new CMTTopicSubscriber(this, m_sess.createSubscriber((Topic) d, selector, false));
    return m_sess.createConsumer(d, selector);
  }

  public MessageConsumer createConsumer(Destination d, String selector, boolean noLocal) throws JMSException
  {
    if (d instanceof Topic) return new CMTTopicSubscriber(this, m_sess.createSubscriber((Topic) d, selector, noLocal));
    return m_sess.createConsumer(d, selector, noLocal);
  }

  public int getAcknowledgeMode() throws JMSException
  {
    return m_sess.getAcknowledgeMode();
  }

  public MessageProducer createProducer(Destination d) throws JMSException
  {
    // A null destination also goes to createPublisher, where the null cast yields a publisher with
    // no fixed topic that takes its topic on each publish or send. Non-topic destinations get an
    // unwrapped producer.
    if (d == null || d instanceof Topic) return new CMTTopicPublisher(this, m_sess.createPublisher((Topic) d));
    return m_sess.createProducer(d);
  }

  public Queue createQueue(String name) throws JMSException
  {
    // Queues, browsers and temporary queues come from the topic-session view unchanged, and none
    // of them is wrapped.
    return m_sess.createQueue(name);
  }

  public QueueBrowser createBrowser(Queue q) throws JMSException
  {
    return m_sess.createBrowser(q);
  }

  public QueueBrowser createBrowser(Queue q, String selector) throws JMSException
  {
    return m_sess.createBrowser(q, selector);
  }

  public TemporaryQueue createTemporaryQueue() throws JMSException
  {
    return m_sess.createTemporaryQueue();
  }
}
