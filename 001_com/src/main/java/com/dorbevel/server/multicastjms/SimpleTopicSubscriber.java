package com.dorbevel.server.multicastjms;

import java.util.LinkedList;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

/**
 * The subscriber a DorbevelTopicSession hands out until DorbevelTopicSubscriber, which adds the
 * listener's server context, message selectors and local connections, can be built. It queues the
 * messages of its topic for receive(), or hands them to its listener when one is set; with noLocal
 * it drops the messages its own connection published.
 */
class SimpleTopicSubscriber
  extends DorbevelMessageConsumer
  implements TopicSubscriber
{
  protected DorbevelTopicSession session;
  protected Topic topic;
  protected String topicName;
  protected boolean noLocal;
  protected volatile boolean closed;

  /**
   * Guarded by its own monitor; addMessage and close notify the receivers waiting on it.
   */
  protected LinkedList messageQueue = new LinkedList();

  SimpleTopicSubscriber(DorbevelTopicSession session, Topic topic, boolean noLocal)
    throws JMSException
  {
    super(null);

    this.session = session;
    this.topic = topic;
    this.topicName = topic.getTopicName();
    this.noLocal = noLocal;
  }

  void addMessage(DorbevelMessage m)
  {
    if(noLocal && m.sender == session.connection.clientID)
      return;

    if(messageListener != null)
    {
      messageListener.onMessage(m);
      return;
    }

    synchronized(messageQueue)
    {
      messageQueue.add(m);
      messageQueue.notifyAll();
    }
  }

  public
  Topic getTopic()
  {
    return topic;
  }

  public
  boolean getNoLocal()
  {
    return noLocal;
  }

  /**
   * Waits until a message is queued or the timeout (milliseconds) passes; 0 waits with no limit.
   * Fails once the subscriber or its session is closed.
   */
  public
  Message receive(long timeOut)
    throws JMSException
  {
    long deadline = System.currentTimeMillis() + timeOut;

    synchronized(messageQueue)
    {
      while(messageQueue.isEmpty())
      {
        if(closed)
          throw new JMSException("Subscriber closed");

        long wait = timeOut == 0 ? 0 : deadline - System.currentTimeMillis();

        if(timeOut != 0 && wait <= 0)
          return null;

        try
        {
          messageQueue.wait(wait);
        }
        catch(InterruptedException e)
        {
          throw new JMSException("Interrupted");
        }
      }

      return (Message) messageQueue.removeFirst();
    }
  }

  public
  Message receive()
    throws JMSException
  {
    return receive(0);
  }

  public
  Message receiveNoWait()
  {
    synchronized(messageQueue)
    {
      return messageQueue.isEmpty() ? null : (Message) messageQueue.removeFirst();
    }
  }

  /**
   * Leaves the session, drops the queued messages and wakes the waiting receivers.
   */
  public
  void close()
  {
    synchronized(session.subscribers)
    {
      session.subscribers.remove(this);
    }

    synchronized(messageQueue)
    {
      closed = true;
      messageQueue.clear();
      messageQueue.notifyAll();
    }
  }
}
