/*
 * Gives a producer built with 1 the topic names for publishing: each publish form hands its
 * arguments unchanged to the matching send, and getTopic casts the producer's destination to
 * Topic.
 */
package com.dorbevel.server.jms;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Topic;
import javax.jms.TopicPublisher;

/**
 * A producer of the topic domain.
 */
public final class DorbevelTopicPublisher
  extends DorbevelMessageProducer
  implements TopicPublisher
{
  DorbevelTopicPublisher( DorbevelSession sess, Topic t )
    throws JMSException
  {
    super( sess, t, 1 );
  }

  public Topic getTopic()
    throws JMSException
  {
    return (Topic) getDestination();
  }

  public void publish( Message msg )
    throws JMSException
  {
    send( msg );
  }

  public void publish( Message msg, int deliveryMode, int priority, long ttl )
    throws JMSException
  {
    send( msg, deliveryMode, priority, ttl );
  }

  public void publish( Topic t, Message msg )
    throws JMSException
  {
    // The cast to Destination picks the send overload that takes an explicit destination.
    send( (Destination) t, msg );
  }

  public void publish( Topic t, Message msg, int deliveryMode, int priority, long ttl )
    throws JMSException
  {
    send( (Destination) t, msg, deliveryMode, priority, ttl );
  }
}
