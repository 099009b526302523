/*
 * Publishes messages to a topic by forwarding each publish overload to the send method of
 * DorbevelMessageProducer with the same arguments, so delivery mode, priority and time to live are
 * handled there.
 */
package com.dorbevel.server.multicastjms;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Topic;
import javax.jms.TopicPublisher;

/**
 * Publishes messages of this provider to a topic through its session's connection.
 *
 * @see javax.jms.TopicPublisher
 */

public class DorbevelTopicPublisher
  extends DorbevelMessageProducer
  implements TopicPublisher
{
  public
  DorbevelTopicPublisher(DorbevelTopicSession session, Topic topic)
  {
    super(session, topic);
  }

  public
  void publish(Topic topic, Message message, int deliveryMode, int priority, long timeToLive)
    throws JMSException
  {
    // Overloads that take a Topic pass it on to send; the others leave the destination to the
    // producer.
    send(topic, message, deliveryMode, priority, timeToLive);
  }

  public
  void publish(Message message)
    throws JMSException
  {
    send(message);
  }

  public
  void publish(Message message, int deliveryMode, int priority, long timeToLive)
    throws JMSException
  {
    send(message, deliveryMode, priority, timeToLive);
  }

  public
  void publish(Topic topic, Message message)
    throws JMSException
  {
    send(topic, message);
  }

  public
  Topic getTopic()
  {
    // Throws ClassCastException if the producer's destination is not a Topic.
    return (Topic) destination;
  }
}
