package com.dorbevel.server.jms;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueReceiver;

/**
 * A consumer of a queue: each message of the queue goes to one of its consumers.
 */
public final class DorbevelQueueReceiver
  extends DorbevelMessageConsumer
  implements QueueReceiver
{
  DorbevelQueueReceiver( DorbevelSession sess, Queue q, String selector )
    throws JMSException
  {
    super( sess, q, null, selector, false, 0 );
  }

  public Queue getQueue()
    throws JMSException
  {
    return (Queue) getDestination();
  }
}
