package com.dorbevel.server.multicastjms;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Topic;
import javax.jms.TopicPublisher;

/**
 * Publishes messages of this provider to a topic through its session's connection, after setting
 * their destination, delivery mode, priority, timestamp and expiration. Message ids are not
 * generated.
 *
 * @see javax.jms.TopicPublisher
 */

public class DorbevelTopicPublisher
  implements TopicPublisher
{
  protected DorbevelTopicSession session;
  protected Topic topic;
  protected int deliveryMode = DeliveryMode.PERSISTENT;
  protected int priority = Message.DEFAULT_PRIORITY;
  protected long timeToLive = Message.DEFAULT_TIME_TO_LIVE;
  protected boolean disableMessageID;
  protected boolean disableMessageTimestamp;

  public
  DorbevelTopicPublisher(DorbevelTopicSession session, Topic topic)
  {
    this.session = session;
    this.topic = topic;
  }

  public
  void publish(Topic topic, Message message, int deliveryMode, int priority, long timeToLive)
    throws JMSException
  {
    long now = System.currentTimeMillis();

    message.setJMSDestination(topic);
    message.setJMSDeliveryMode(deliveryMode);
    message.setJMSPriority(priority);
    message.setJMSTimestamp(disableMessageTimestamp ? 0 : now);
    message.setJMSExpiration(timeToLive > 0 ? now + timeToLive : 0);

    session.publish((DorbevelMessage) message);
  }

  public
  void publish(Message message)
    throws JMSException
  {
    publish(topic, message, deliveryMode, priority, timeToLive);
  }

  public
  void publish(Message message, int deliveryMode, int priority, long timeToLive)
    throws JMSException
  {
    publish(topic, message, deliveryMode, priority, timeToLive);
  }

  public
  void publish(Topic topic, Message message)
    throws JMSException
  {
    publish(topic, message, deliveryMode, priority, timeToLive);
  }

  public
  void send(Message message)
    throws JMSException
  {
    publish(topic, message, deliveryMode, priority, timeToLive);
  }

  public
  void send(Message message, int deliveryMode, int priority, long timeToLive)
    throws JMSException
  {
    publish(topic, message, deliveryMode, priority, timeToLive);
  }

  public
  void send(Destination destination, Message message)
    throws JMSException
  {
    publish((Topic) destination, message, deliveryMode, priority, timeToLive);
  }

  public
  void send(Destination destination, Message message, int deliveryMode, int priority, long timeToLive)
    throws JMSException
  {
    publish((Topic) destination, message, deliveryMode, priority, timeToLive);
  }

  public
  Topic getTopic()
  {
    return topic;
  }

  public
  Destination getDestination()
  {
    return topic;
  }

  public
  int getDeliveryMode()
  {
    return deliveryMode;
  }

  public
  void setDeliveryMode(int deliveryMode)
  {
    this.deliveryMode = deliveryMode;
  }

  public
  int getPriority()
  {
    return priority;
  }

  public
  void setPriority(int priority)
  {
    this.priority = priority;
  }

  public
  long getTimeToLive()
  {
    return timeToLive;
  }

  public
  void setTimeToLive(long timeToLive)
  {
    this.timeToLive = timeToLive;
  }

  public
  boolean getDisableMessageID()
  {
    return disableMessageID;
  }

  public
  void setDisableMessageID(boolean value)
  {
    disableMessageID = value;
  }

  public
  boolean getDisableMessageTimestamp()
  {
    return disableMessageTimestamp;
  }

  public
  void setDisableMessageTimestamp(boolean value)
  {
    disableMessageTimestamp = value;
  }

  /**
   * A publisher holds nothing to release.
   */
  public
  void close()
  {
  }
}
