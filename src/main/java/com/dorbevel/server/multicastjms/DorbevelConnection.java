package com.dorbevel.server.multicastjms;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.IllegalStateException;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Topic;

/**
 * Base of the connections: their sessions, the queue consumers of those sessions by id, and the
 * server they reach through their broker (none for a multicast connection). The client id is
 * fixed: the server's for the connection, or the node's vmid for a multicast one. Connection
 * consumers, exception listeners and metadata are not supported.
 */
public abstract class DorbevelConnection
  implements Connection, JMSClient
{
  protected long clientID;
  protected JMSBroker broker;
  protected List sessions = new ArrayList();
  protected Map consumers = new HashMap();
  protected long nextConsumerID = 1;
  protected volatile boolean started;

  /**
   * Why the connection to the server was lost; null while it is not.
   */
  public volatile String disconnectedMessage;

  protected
  DorbevelConnection(long clientID)
  {
    this.clientID = clientID;
  }

  protected
  DorbevelConnection(JMSBroker broker)
    throws JMSException
  {
    this.broker = broker;
    clientID = broker.connect(this);
  }

  static
  JMSException unsupported(String what)
  {
    return new JMSException(what + " is not supported by the multicast JMS provider");
  }

  void addSession(DorbevelSession session)
  {
    synchronized(sessions)
    {
      sessions.add(session);
    }
  }

  void removeSession(DorbevelSession session)
  {
    synchronized(sessions)
    {
      sessions.remove(session);
    }
  }

  /**
   * Publishes a message of one of the sessions to its topic, as sent by this connection.
   */
  protected
  void publish(DorbevelMessage m)
    throws JMSException
  {
    m.sender = clientID;
    broker.publish(m);
  }

  protected
  void send(DorbevelMessage m)
    throws JMSException
  {
    broker.send(m);
  }

  /**
   * A subscriber of one of the sessions wants the messages of the topic.
   */
  protected
  void registerTopicInterest(String topic)
    throws JMSException
  {
    broker.subscribe(this, topic);
  }

  /**
   * Makes the consumer get the messages of the queue that the selector selects, and returns the
   * id they come by.
   */
  long addConsumer(DorbevelMessageConsumer consumer, String queue, String selector)
    throws JMSException
  {
    long id;

    synchronized(consumers)
    {
      id = nextConsumerID++;
      consumers.put(Long.valueOf(id), consumer);
    }

    broker.consume(this, id, queue, selector);

    return id;
  }

  void removeConsumer(long id)
    throws JMSException
  {
    synchronized(consumers)
    {
      consumers.remove(Long.valueOf(id));
    }

    broker.stopConsuming(this, id);
  }

  /**
   * Ends the delivery of count queue messages from offset: acknowledged they are gone, else they
   * go back to their queues.
   */
  public
  void acknowledgeMessages(DorbevelMessage[] messages, int offset, int count, boolean acknowledged)
    throws JMSException
  {
    if(count == 0 || broker == null)
      return;

    String[] ids = new String[count];

    for(int i = 0; i < count; i++)
      ids[i] = messages[offset + i].getJMSMessageID();

    broker.acknowledge(this, ids, acknowledged);
  }

  /**
   * Passes a topic message to the sessions; the topic connections do.
   */
  protected
  void deliver(DorbevelMessage m)
  {
  }

  public
  void deliver(long consumerID, DorbevelMessage m)
  {
    if(consumerID == 0)
    {
      deliver(m);
      return;
    }

    DorbevelMessageConsumer consumer;

    synchronized(consumers)
    {
      consumer = (DorbevelMessageConsumer) consumers.get(Long.valueOf(consumerID));
    }

    if(consumer != null)
    {
      consumer.addMessage(m);
      return;
    }

    // the consumer closed while the message was on its way: it goes back to its queue
    try
    {
      acknowledgeMessages(new DorbevelMessage[] { m }, 0, 1, false);
    }
    catch(JMSException e)
    {
      System.err.println("Could not hand back message " + m.getJMSMessageID() + ": " + e.getMessage());
    }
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
   * Closes the sessions, which ends the receives waiting in them, and leaves the server.
   */
  public
  void close()
  {
    started = false;

    DorbevelSession[] open;

    synchronized(sessions)
    {
      open = (DorbevelSession[]) sessions.toArray(new DorbevelSession[sessions.size()]);
    }

    for(int i = 0; i < open.length; i++)
      open[i].close();

    if(broker != null)
      broker.disconnect(this);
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
