package com.dorbevel.server.jms;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

/**
 * A subscriber of a topic: it gets every message published while it is subscribed; a durable
 * one (with a name) also what was published while it was closed.
 */
public final class DorbevelTopicSubscriber
  extends DorbevelMessageConsumer
  implements TopicSubscriber
{
  DorbevelTopicSubscriber( DorbevelSession sess, Destination t, String name, String selector, boolean noLocal )
    throws JMSException
  {
    super( sess, t, name, selector, noLocal, 1 );
  }

  public Topic getTopic()
    throws JMSException
  {
    return (Topic) getDestination();
  }

  public boolean getNoLocal()
    throws JMSException
  {
    return isNoLocal();
  }
}
