/*
 * Adapts an XASession to the plain Session interface, so code written against Session can use a
 * session whose XA resource is held by CMTBase. The constructor passes that resource up to CMTBase
 * and keeps the XA session in m_sess, which every other method reads. Nearly every call forwards
 * to m_sess and returns its result unchanged, including commit, rollback, consumers, browsers and
 * destinations. createProducer is the one factory whose result is wrapped, in a CMTMessageProducer
 * that is given this session as well as the producer. No state is kept beyond m_sess and whatever
 * CMTBase holds.
 */
package com.dorbevel.server.jms;

import java.io.Serializable;

import javax.jms.TopicSubscriber;
import javax.jms.Topic;
import javax.jms.TemporaryTopic;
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
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;
import javax.jms.XASession;

/**
 * Presents an XASession as a plain Session. The session's XA resource is handed to CMTBase once,
 * at construction. Every Session call below passes straight through to the wrapped session.
 */
public final class CMTSession extends CMTBase
  implements Session
{
  /**
   * Package-private, so wrappers are made only by code in this package. sess must not be null,
   * because its getXAResource is called before anything else runs.
   */
  CMTSession(XASession sess)
  {
    // The XA resource is fetched here, before the session is stored, because the super call must
    // come first.
    super(sess.getXAResource());
    m_sess = sess;
  }

  //==========================================================================
  // UNWRAPPER
  //==========================================================================

  public XASession unwrap()
  {
    // Gives callers the XA session itself, for calls the Session interface does not expose.
    return m_sess;
  }

  public String toString()
  {
    // Shows the wrapped session's own string form, as in CMTSession[<m_sess.toString()>], so logs
    // identify which XA session sits behind the wrapper.
    return "CMTSession["+m_sess+"]";
  }

  //==========================================================================
  // METHODS DELEGATED TO UNDERLYING SESSION
  //==========================================================================

  public void close()
    throws JMSException
  {
    // Closes only the wrapped XA session. Nothing in this class marks the wrapper as closed, so
    // later calls still go to the closed session, which decides how they end.
    m_sess.close();
  }

  public void commit()
    throws JMSException
  {
    m_sess.commit();
  }

  public BytesMessage createBytesMessage()
    throws JMSException
  {
    return m_sess.createBytesMessage();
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

  public StreamMessage createStreamMessage()
    throws JMSException
  {
    return m_sess.createStreamMessage();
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

  /**
   * Has no throws clause, matching Runnable, so only unchecked exceptions from the wrapped run can
   * reach the caller.
   */
  public void run()
  {
    m_sess.run();
  }

  public void setMessageListener(MessageListener listener)
    throws JMSException
  {
    m_sess.setMessageListener(listener);
  }

  //==========================================================================
  // INSTANCE VARIABLES
  //==========================================================================

  private final XASession m_sess;

  // JMS 1.1 members, delegated

  public MessageConsumer createConsumer(Destination d) throws JMSException
  {
    // Consumers come back exactly as the wrapped session made them. Receives on them do not pass
    // through this class.
    return m_sess.createConsumer(d);
  }

  public MessageConsumer createConsumer(Destination d, String selector) throws JMSException
  {
    return m_sess.createConsumer(d, selector);
  }

  public MessageConsumer createConsumer(Destination d, String selector, boolean noLocal) throws JMSException
  {
    return m_sess.createConsumer(d, selector, noLocal);
  }

  public int getAcknowledgeMode() throws JMSException
  {
    return m_sess.getAcknowledgeMode();
  }

  public MessageProducer createProducer(Destination d) throws JMSException
  {
    // This is the only factory whose result is wrapped. The returned producer also holds a
    // reference back to this wrapper, which owns the XA resource.
    return new CMTMessageProducer(this, m_sess.createProducer(d));
  }

  public Queue createQueue(String name) throws JMSException
  {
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
    // Durable subscribers, and their removal through unsubscribe, go straight to the XA session,
    // so subscription names are managed there.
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
