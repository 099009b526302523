package com.dorbevel.server.multicastjms;

import java.util.ArrayList;
import java.util.List;

import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.IllegalStateException;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;

/**
 * Base of the topic connections. A subclass carries the messages its sessions publish and hands
 * the ones it receives to deliver(), which passes them to every session while the connection is
 * started. The client id is fixed by the subclass (for a multicast connection the node's vmid).
 * Transacted sessions, connection consumers and metadata are not supported.
 *
 * @see javax.jms.TopicConnection
 */

public abstract class DorbevelTopicConnection
  implements TopicConnection
{
  protected long clientID;
  protected List sessions = new ArrayList();
  protected volatile boolean started;

  protected
  DorbevelTopicConnection(long clientID)
  {
    this.clientID = clientID;
  }

  static
  JMSException unsupported(String what)
  {
    return new JMSException(what + " is not supported by the multicast JMS provider");
  }

  /**
   * Sends a message published by one of this connection's sessions.
   */
  protected abstract
  void publish(DorbevelMessage m)
    throws JMSException;

  /**
   * Passes a received message to every session; dropped while the connection is stopped.
   */
  protected
  void deliver(DorbevelMessage m)
  {
    if(!started)
      return;

    DorbevelTopicSession[] targets;

    synchronized(sessions)
    {
      targets = (DorbevelTopicSession[]) sessions.toArray(new DorbevelTopicSession[sessions.size()]);
    }

    for(int i = 0; i < targets.length; i++)
      targets[i].deliver(m);
  }

  void removeSession(DorbevelTopicSession session)
  {
    synchronized(sessions)
    {
      sessions.remove(session);
    }
  }

  public
  TopicSession createTopicSession(boolean transacted, int acknowledgeMode)
    throws JMSException
  {
    if(transacted)
      throw unsupported("A transacted session");

    DorbevelTopicSession session = new DorbevelTopicSession(this, transacted, acknowledgeMode);

    synchronized(sessions)
    {
      sessions.add(session);
    }

    return session;
  }

  public
  Session createSession(boolean transacted, int acknowledgeMode)
    throws JMSException
  {
    return createTopicSession(transacted, acknowledgeMode);
  }

  public
  String getClientID()
  {
    return Long.toString(clientID);
  }

  public
  void setClientID(String clientID)
    throws JMSException
  {
    throw new IllegalStateException("The client id of this connection is fixed: " + this.clientID);
  }

  public
  void start()
  {
    started = true;
  }

  public
  void stop()
  {
    started = false;
  }

  /**
   * Closes the sessions, which ends the receives waiting in them.
   */
  public
  void close()
  {
    started = false;

    DorbevelTopicSession[] open;

    synchronized(sessions)
    {
      open = (DorbevelTopicSession[]) sessions.toArray(new DorbevelTopicSession[sessions.size()]);
    }

    for(int i = 0; i < open.length; i++)
      open[i].close();
  }

  public
  ConnectionMetaData getMetaData()
    throws JMSException
  {
    throw unsupported("Connection metadata");
  }

  public
  ExceptionListener getExceptionListener()
    throws JMSException
  {
    throw unsupported("An exception listener");
  }

  public
  void setExceptionListener(ExceptionListener listener)
    throws JMSException
  {
    throw unsupported("An exception listener");
  }

  public
  ConnectionConsumer createConnectionConsumer(Topic topic, String messageSelector, ServerSessionPool pool, int maxMessages)
    throws JMSException
  {
    throw unsupported("A connection consumer");
  }

  public
  ConnectionConsumer createConnectionConsumer(Destination destination, String messageSelector, ServerSessionPool pool, int maxMessages)
    throws JMSException
  {
    throw unsupported("A connection consumer");
  }

  public
  ConnectionConsumer createDurableConnectionConsumer(Topic topic, String subscriptionName, String messageSelector, ServerSessionPool pool, int maxMessages)
    throws JMSException
  {
    throw unsupported("A durable connection consumer");
  }
}
