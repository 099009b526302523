package com.dorbevel.server.multicastjms;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.jms.XASession;
import javax.jms.XATopicSession;

/**
 * Base of the topic connections. The messages the server sends to it go to every session while
 * the connection is started and are dropped while it is stopped. Its XA subclasses hand out XA
 * sessions too.
 *
 * @see javax.jms.TopicConnection
 */

public abstract class DorbevelTopicConnection
  extends DorbevelConnection
  implements TopicConnection
{
  protected
  DorbevelTopicConnection(long clientID)
  {
    super(clientID);
  }

  protected
  DorbevelTopicConnection(JMSBroker broker)
    throws JMSException
  {
    super(broker);
  }

  protected
  void deliver(DorbevelMessage m)
  {
    if(!started)
      return;

    DorbevelSession[] targets;

    synchronized(sessions)
    {
      targets = (DorbevelSession[]) sessions.toArray(new DorbevelSession[sessions.size()]);
    }

    for(int i = 0; i < targets.length; i++)
      ((DorbevelTopicSession) targets[i]).deliver(m);
  }

  public
  TopicSession createTopicSession(boolean transacted, int acknowledgeMode)
  {
    return new DorbevelTopicSession(this, transacted, acknowledgeMode);
  }

  public
  Session createSession(boolean transacted, int acknowledgeMode)
  {
    return createTopicSession(transacted, acknowledgeMode);
  }

  public
  XATopicSession createXATopicSession()
  {
    return new DorbevelXATopicSession(this);
  }

  public
  XASession createXASession()
  {
    return createXATopicSession();
  }

  public
  ConnectionConsumer createConnectionConsumer(Topic topic, String messageSelector, ServerSessionPool pool, int maxMessages)
    throws JMSException
  {
    throw unsupported("A connection consumer");
  }
}
