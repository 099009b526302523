package com.dorbevel.server.multicastjms;

import java.util.ArrayList;
import java.util.List;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueReceiver;

/**
 * Receives the messages of a queue that its selector selects, as the server hands them to it one
 * by one among the queue's receivers. They wait here for receive(), or go to the listener when one
 * is set; a message the application takes is acknowledged as its session says. Closing the
 * receiver hands back the messages it still holds.
 *
 * @see javax.jms.QueueReceiver
 */

public class DorbevelQueueReceiver
  extends DorbevelMessageConsumer
  implements QueueReceiver
{
  protected DorbevelQueueSession session;
  protected Queue queue;
  protected long id;

  /**
   * Guarded by its own monitor; addMessage and close notify the receivers waiting on it.
   */
  protected List messageQueue = new ArrayList();
  protected boolean closed;

  DorbevelQueueReceiver(DorbevelQueueSession session, Queue queue, String messageSelector)
    throws JMSException
  {
    super(messageSelector);

    this.session = session;
    this.queue = queue;

    id = session.connection.addConsumer(this, queue.getQueueName(), messageSelector);
  }

  void addMessage(DorbevelMessage m)
  {
    if(messageListener != null)
    {
      messageListener.onMessage(m);

      try
      {
        session.consumed(m);
      }
      catch(JMSException e)
      {
        System.err.println("Could not acknowledge message " + m.getJMSMessageID() + ": " + e.getMessage());
      }

      return;
    }

    synchronized(messageQueue)
    {
      messageQueue.add(m);
      messageQueue.notifyAll();
    }
  }

  public
  Queue getQueue()
  {
    return queue;
  }

  /**
   * Waits until a message is queued or the timeout (milliseconds) passes; 0 waits with no limit.
   * Fails once the receiver is closed.
   */
  public
  Message receive(long timeOut)
    throws JMSException
  {
    long deadline = System.currentTimeMillis() + timeOut;
    DorbevelMessage m;

    synchronized(messageQueue)
    {
      while(messageQueue.isEmpty())
      {
        if(closed)
          throw new JMSException("Receiver closed");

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

      m = (DorbevelMessage) messageQueue.remove(0);
    }

    session.consumed(m);

    return m;
  }

  public
  Message receive()
    throws JMSException
  {
    return receive(0);
  }

  public
  Message receiveNoWait()
    throws JMSException
  {
    DorbevelMessage m;

    synchronized(messageQueue)
    {
      if(messageQueue.isEmpty())
        return null;

      m = (DorbevelMessage) messageQueue.remove(0);
    }

    session.consumed(m);

    return m;
  }

  /**
   * Stops taking messages, wakes the waiting receives and hands back the messages nobody received.
   */
  public
  void close()
    throws JMSException
  {
    session.removeConsumer(this);
    session.connection.removeConsumer(id);

    DorbevelMessage[] pending;

    synchronized(messageQueue)
    {
      closed = true;
      pending = (DorbevelMessage[]) messageQueue.toArray(new DorbevelMessage[messageQueue.size()]);
      messageQueue.clear();
      messageQueue.notifyAll();
    }

    session.connection.acknowledgeMessages(pending, 0, pending.length, false);
  }
}
