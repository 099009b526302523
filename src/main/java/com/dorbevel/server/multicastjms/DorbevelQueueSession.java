/*
 * Queue session. The base session's produce either calls dispatch at once or keeps the message
 * until commit calls sendAll, and both paths end in the connection's send. Receivers are listed
 * under the queue's name so the session can close them, and asking for a topic throws.
 */
package com.dorbevel.server.multicastjms;

import java.util.List;

import javax.jms.IllegalStateException;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Topic;

/**
 * A session of a queue connection: its senders send through the connection, its receivers get the
 * messages the server hands to them.
 *
 * @see javax.jms.QueueSession
 */

public class DorbevelQueueSession
  extends DorbevelSession
  implements QueueSession
{
  public
  DorbevelQueueSession(DorbevelQueueConnection connection, boolean transacted, int acknowledgeMode)
  {
    super(connection, transacted, acknowledgeMode);
  }

  protected
  void dispatch(DorbevelMessage m)
    throws JMSException
  {
    connection.send(m);
  }

  /**
   * Sends the messages of a transaction.
   */
  protected
  void send(List messages)
    throws JMSException
  {
    // sendAll dispatches the messages one by one, in list order.
    sendAll(messages);
  }

  public
  Queue createQueue(String name)
  {
    return new DorbevelQueue(name, null);
  }

  public
  QueueReceiver createReceiver(Queue queue)
    throws JMSException
  {
    return createReceiver(queue, null);
  }

  public
  QueueReceiver createReceiver(Queue queue, String messageSelector)
    throws JMSException
  {
    // The receiver registers with the connection in its constructor, before the session adds it,
    // so a failed registration leaves the session's consumer list unchanged.
    return (QueueReceiver) addConsumer(new DorbevelQueueReceiver(this, queue, messageSelector), queue.getQueueName());
  }

  public
  QueueSender createSender(Queue queue)
  {
    return new DorbevelQueueSender(this, queue);
  }

  public
  Topic createTopic(String name)
    throws JMSException
  {
    throw new IllegalStateException("A queue session has no topics");
  }
}
