package com.dorbevel.server.multicastjms;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.IllegalStateException;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

/**
 * A session of a topic connection. Its publishers send through the connection; the messages the
 * connection receives go to the subscribers of the message's topic, matched by topic name.
 * Messages with a body, message selectors, durable subscriptions, temporary topics and
 * session-wide listeners are not supported.
 *
 * @see javax.jms.TopicSession
 */

public class DorbevelTopicSession
  implements TopicSession
{
  protected DorbevelTopicConnection connection;
  protected boolean transacted;
  protected int acknowledgeMode;
  protected volatile boolean closed;
  protected List subscribers = new ArrayList();

  public
  DorbevelTopicSession(DorbevelTopicConnection connection, boolean transacted, int acknowledgeMode)
  {
    this.connection = connection;
    this.transacted = transacted;
    this.acknowledgeMode = acknowledgeMode;
  }

  void publish(DorbevelMessage m)
    throws JMSException
  {
    if(closed)
      throw new IllegalStateException("Session closed");

    connection.publish(m);
  }

  void deliver(DorbevelMessage m)
  {
    if(!(m.getJMSDestination() instanceof DorbevelTopic))
      return;

    String topicName = ((DorbevelTopic) m.getJMSDestination()).getTopicName();

    SimpleTopicSubscriber[] targets;

    synchronized(subscribers)
    {
      targets = (SimpleTopicSubscriber[]) subscribers.toArray(new SimpleTopicSubscriber[subscribers.size()]);
    }

    for(int i = 0; i < targets.length; i++)
      if(topicName.equals(targets[i].topicName))
        targets[i].addMessage(m);
  }

  public
  Topic createTopic(String name)
  {
    return new DorbevelTopic(name, null);
  }

  public
  Message createMessage()
  {
    return new DorbevelMessage();
  }

  public
  TopicPublisher createPublisher(Topic topic)
  {
    return new DorbevelTopicPublisher(this, topic);
  }

  public
  TopicSubscriber createSubscriber(Topic topic)
    throws JMSException
  {
    return createSubscriber(topic, null, false);
  }

  public
  TopicSubscriber createSubscriber(Topic topic, String messageSelector, boolean noLocal)
    throws JMSException
  {
    if(messageSelector != null)
      throw DorbevelTopicConnection.unsupported("A message selector");

    SimpleTopicSubscriber subscriber = new SimpleTopicSubscriber(this, topic, noLocal);

    synchronized(subscribers)
    {
      subscribers.add(subscriber);
    }

    return subscriber;
  }

  /**
   * Closes the subscribers, which ends the receives waiting in them.
   */
  public
  void close()
  {
    closed = true;
    connection.removeSession(this);

    SimpleTopicSubscriber[] open;

    synchronized(subscribers)
    {
      open = (SimpleTopicSubscriber[]) subscribers.toArray(new SimpleTopicSubscriber[subscribers.size()]);
    }

    for(int i = 0; i < open.length; i++)
      open[i].close();
  }

  public
  boolean getTransacted()
  {
    return transacted;
  }

  public
  int getAcknowledgeMode()
  {
    return acknowledgeMode;
  }

  public
  void commit()
    throws JMSException
  {
    throw new IllegalStateException("The session is not transacted");
  }

  public
  void rollback()
    throws JMSException
  {
    throw new IllegalStateException("The session is not transacted");
  }

  public
  void recover()
    throws JMSException
  {
    throw DorbevelTopicConnection.unsupported("Recovering a session");
  }

  public
  MessageListener getMessageListener()
    throws JMSException
  {
    throw DorbevelTopicConnection.unsupported("A session message listener");
  }

  public
  void setMessageListener(MessageListener listener)
    throws JMSException
  {
    throw DorbevelTopicConnection.unsupported("A session message listener");
  }

  public
  void run()
  {
    throw new UnsupportedOperationException("A session message listener is not supported by the multicast JMS provider");
  }

  public
  BytesMessage createBytesMessage()
    throws JMSException
  {
    throw DorbevelTopicConnection.unsupported("A bytes message");
  }

  public
  MapMessage createMapMessage()
    throws JMSException
  {
    throw DorbevelTopicConnection.unsupported("A map message");
  }

  public
  ObjectMessage createObjectMessage()
    throws JMSException
  {
    throw DorbevelTopicConnection.unsupported("An object message");
  }

  public
  ObjectMessage createObjectMessage(Serializable object)
    throws JMSException
  {
    throw DorbevelTopicConnection.unsupported("An object message");
  }

  public
  StreamMessage createStreamMessage()
    throws JMSException
  {
    throw DorbevelTopicConnection.unsupported("A stream message");
  }

  public
  TextMessage createTextMessage()
    throws JMSException
  {
    throw DorbevelTopicConnection.unsupported("A text message");
  }

  public
  TextMessage createTextMessage(String text)
    throws JMSException
  {
    throw DorbevelTopicConnection.unsupported("A text message");
  }

  public
  MessageProducer createProducer(Destination destination)
    throws JMSException
  {
    throw DorbevelTopicConnection.unsupported("A producer of the unified domain");
  }

  public
  MessageConsumer createConsumer(Destination destination)
    throws JMSException
  {
    throw DorbevelTopicConnection.unsupported("A consumer of the unified domain");
  }

  public
  MessageConsumer createConsumer(Destination destination, String messageSelector)
    throws JMSException
  {
    throw DorbevelTopicConnection.unsupported("A consumer of the unified domain");
  }

  public
  MessageConsumer createConsumer(Destination destination, String messageSelector, boolean noLocal)
    throws JMSException
  {
    throw DorbevelTopicConnection.unsupported("A consumer of the unified domain");
  }

  public
  TopicSubscriber createDurableSubscriber(Topic topic, String name)
    throws JMSException
  {
    throw DorbevelTopicConnection.unsupported("A durable subscriber");
  }

  public
  TopicSubscriber createDurableSubscriber(Topic topic, String name, String messageSelector, boolean noLocal)
    throws JMSException
  {
    throw DorbevelTopicConnection.unsupported("A durable subscriber");
  }

  public
  void unsubscribe(String name)
    throws JMSException
  {
    throw DorbevelTopicConnection.unsupported("A durable subscriber");
  }

  public
  TemporaryTopic createTemporaryTopic()
    throws JMSException
  {
    throw DorbevelTopicConnection.unsupported("A temporary topic");
  }

  public
  Queue createQueue(String name)
    throws JMSException
  {
    throw new IllegalStateException("A topic session has no queues");
  }

  public
  QueueBrowser createBrowser(Queue queue)
    throws JMSException
  {
    throw new IllegalStateException("A topic session has no queues");
  }

  public
  QueueBrowser createBrowser(Queue queue, String messageSelector)
    throws JMSException
  {
    throw new IllegalStateException("A topic session has no queues");
  }

  public
  TemporaryQueue createTemporaryQueue()
    throws JMSException
  {
    throw new IllegalStateException("A topic session has no queues");
  }
}
