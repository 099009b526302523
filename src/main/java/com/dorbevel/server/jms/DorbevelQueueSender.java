/*
 * Queue-domain producer: domain code 0 makes toString read QueueSender. The Queue overloads upcast
 * to Destination to reach the explicit-destination sends, which work only when the sender was made
 * without a queue.
 */
package com.dorbevel.server.jms;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueSender;

/**
 * A producer of the queue domain.
 */
public final class DorbevelQueueSender
  extends DorbevelMessageProducer
  implements QueueSender
{
  DorbevelQueueSender( DorbevelSession sess, Queue q )
    throws JMSException
  {
    super( sess, q, 0 );
  }

  public Queue getQueue()
    throws JMSException
  {
    return (Queue) getDestination();
  }

  public void send( Queue q, Message msg )
    throws JMSException
  {
    // The cast selects the inherited Destination overload instead of calling this method again.
    send( (Destination) q, msg );
  }

  public void send( Queue q, Message msg, int deliveryMode, int priority, long ttl )
    throws JMSException
  {
    send( (Destination) q, msg, deliveryMode, priority, ttl );
  }
}
