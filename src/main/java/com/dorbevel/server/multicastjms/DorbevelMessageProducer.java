/*
 * Holds a producer's defaults for destination, delivery mode, priority and time to live, and
 * routes the other send overloads into the five-argument send. That send stamps the message header
 * and hands the message to the session's produce, which either sends it at once or keeps it for
 * the session's transaction.
 */
package com.dorbevel.server.multicastjms;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;

/**
 * Base of the producers: sends messages of this provider through its session, after setting
 * their destination, delivery mode, priority, timestamp and expiration. Message ids are given by
 * the server to the queue messages only.
 *
 * @see javax.jms.MessageProducer
 */

public abstract class DorbevelMessageProducer
  implements MessageProducer
{
  protected DorbevelSession session;
  protected Destination destination;
  protected int deliveryMode = DeliveryMode.PERSISTENT;
  protected int priority = Message.DEFAULT_PRIORITY;
  protected long timeToLive = Message.DEFAULT_TIME_TO_LIVE;
  protected boolean disableMessageID;
  /**
   * When set, send stamps a timestamp of 0 instead of the send time, but expiration is still
   * counted from the send time.
   */
  protected boolean disableMessageTimestamp;

  protected
  DorbevelMessageProducer(DorbevelSession session, Destination destination)
  {
    this.session = session;
    this.destination = destination;
  }

  public
  void send(Destination destination, Message message, int deliveryMode, int priority, long timeToLive)
    throws JMSException
  {
    // One clock reading feeds both the timestamp and the expiration, so with now at 1000 and a
    // time to live of 5000 the expiration is 6000.
    long now = System.currentTimeMillis();

    message.setJMSDestination(destination);
    message.setJMSDeliveryMode(deliveryMode);
    message.setJMSPriority(priority);
    message.setJMSTimestamp(disableMessageTimestamp ? 0 : now);
    // A time to live of zero or less is stored as expiration 0, meaning the message never expires.
    message.setJMSExpiration(timeToLive > 0 ? now + timeToLive : 0);

    // A message not created by this provider's sessions fails this cast with a ClassCastException.
    session.produce((DorbevelMessage) message);
  }

  public
  void send(Message message)
    throws JMSException
  {
    send(destination, message, deliveryMode, priority, timeToLive);
  }

  public
  void send(Message message, int deliveryMode, int priority, long timeToLive)
    throws JMSException
  {
    send(destination, message, deliveryMode, priority, timeToLive);
  }

  public
  void send(Destination destination, Message message)
    throws JMSException
  {
    send(destination, message, deliveryMode, priority, timeToLive);
  }

  public
  Destination getDestination()
  {
    return destination;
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
   * A producer holds nothing to release.
   */
  public
  void close()
  {
  }
}
