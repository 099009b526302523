package com.dorbevel.server.multicastjms;

import java.util.List;

import javax.jms.IllegalStateException;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

/**
 * A session of a topic connection. Its publishers send through the connection; the messages the
 * connection receives go to the subscribers of the message's topic, matched by topic name.
 *
 * @see javax.jms.TopicSession
 */

public class DorbevelTopicSession
  extends DorbevelSession
  implements TopicSession
{
  public
  DorbevelTopicSession(DorbevelTopicConnection connection, boolean transacted, int acknowledgeMode)
  {
    super(connection, transacted, acknowledgeMode);
  }

  protected
  void dispatch(DorbevelMessage m)
    throws JMSException
  {
    connection.publish(m);
  }

  /**
   * Publishes the messages of a transaction.
   */
  protected
  void publish(List messages)
    throws JMSException
  {
    sendAll(messages);
  }

  /**
   * A subscriber of this session wants the messages of the topic.
   */
  void registerTopicInterest(String topic)
    throws JMSException
  {
    connection.registerTopicInterest(topic);
  }

  void deliver(DorbevelMessage m)
  {
    if(closed || !(m.getJMSDestination() instanceof DorbevelTopic))
      return;

    String topicName = ((DorbevelTopic) m.getJMSDestination()).getTopicName();
    DorbevelMessageConsumer[] targets = getConsumers();

    for(int i = 0; i < targets.length; i++)
      if(topicName.equals(targets[i].destinationName))
        targets[i].addMessage(m);
  }

  public
  Topic createTopic(String name)
  {
    return new DorbevelTopic(name, null);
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
    return (TopicSubscriber) addConsumer(new DorbevelTopicSubscriber(this, (DorbevelTopic) topic, messageSelector, noLocal), topic.getTopicName());
  }

  public
  Queue createQueue(String name)
    throws JMSException
  {
    throw new IllegalStateException("A topic session has no queues");
  }
}
