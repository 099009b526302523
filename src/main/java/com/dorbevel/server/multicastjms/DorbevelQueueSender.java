/*
 * Narrows the producer to queues. The queue overloads reach the inherited send methods, and
 * getQueue casts back the destination given at construction.
 */
package com.dorbevel.server.multicastjms;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueSender;

/**
 * Sends messages of this provider to a queue through its session's connection.
 *
 * @see javax.jms.QueueSender
 */

public class DorbevelQueueSender
  extends DorbevelMessageProducer
  implements QueueSender
{
  public
  DorbevelQueueSender(DorbevelQueueSession session, Queue queue)
  {
    super(session, queue);
  }

  public
  void send(Queue queue, Message message)
    throws JMSException
  {
    // Without the cast, overload resolution would pick this same method and recurse forever.
    send((javax.jms.Destination) queue, message);
  }

  public
  void send(Queue queue, Message message, int deliveryMode, int priority, long timeToLive)
    throws JMSException
  {
    send((javax.jms.Destination) queue, message, deliveryMode, priority, timeToLive);
  }

  public
  Queue getQueue()
  {
    return (Queue) destination;
  }
}
