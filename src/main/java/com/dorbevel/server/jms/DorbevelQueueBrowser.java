/*
 * Queue browser: passes the session, queue and selector to the general browser with a null third
 * argument, and returns the browsed destination cast to Queue.
 */
package com.dorbevel.server.jms;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueBrowser;

/**
 * A browser of the messages waiting on a queue.
 */
public final class DorbevelQueueBrowser
  extends DorbevelMessageBrowser
  implements QueueBrowser
{
  DorbevelQueueBrowser( DorbevelSession sess, Queue q, String selector )
    throws JMSException
  {
    super( sess, q, null, selector );
  }

  public Queue getQueue()
    throws JMSException
  {
    return (Queue) getDestination( "getQueue" );
  }
}
