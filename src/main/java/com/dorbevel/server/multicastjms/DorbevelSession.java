package com.dorbevel.server.multicastjms;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.IllegalStateException;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

/**
 * Base of the sessions. A transacted session keeps the messages its producers send and the queue
 * messages its consumers take until commit sends and acknowledges them, or rollback drops the
 * ones sent and hands the ones taken back; otherwise a message goes out at once and a queue
 * message is acknowledged when it reaches the application (CLIENT_ACKNOWLEDGE acts as
 * AUTO_ACKNOWLEDGE). The XA sessions keep them in their transaction branches instead. Messages
 * with a body other than bytes, browsers, durable subscriptions, temporary destinations,
 * session-wide listeners and the unified domain's producers and consumers are not supported.
 */
public abstract class DorbevelSession
  implements Session
{
  protected DorbevelConnection connection;
  protected boolean transacted;
  protected int acknowledgeMode;
  protected volatile boolean closed;
  protected List consumers = new ArrayList();
  protected JMSTransactionParticipation transaction = new JMSTransactionParticipation(null);

  protected
  DorbevelSession(DorbevelConnection connection, boolean transacted, int acknowledgeMode)
  {
    this.connection = connection;
    this.transacted = transacted;
    this.acknowledgeMode = acknowledgeMode;

    connection.addSession(this);
  }

  /**
   * Sends a message through the connection: to its topic or its queue.
   */
  protected abstract
  void dispatch(DorbevelMessage m)
    throws JMSException;

  protected
  void sendAll(List messages)
    throws JMSException
  {
    for(Iterator i = messages.iterator(); i.hasNext();)
      dispatch((DorbevelMessage) i.next());
  }

  /**
   * A message of one of the session's producers: sent now, or kept for the transaction.
   */
  void produce(DorbevelMessage m)
    throws JMSException
  {
    if(closed)
      throw new IllegalStateException("Session closed");

    if(getTransacted())
      addTransactionMessage(m);
    else
      dispatch(m);
  }

  protected
  void addTransactionMessage(DorbevelMessage m)
  {
    if(transaction.messages == null)
      transaction.messages = new ArrayList();

    transaction.messages.add(m);
  }

  protected
  void addTransactionAcknowledgedMessage(DorbevelMessage m)
  {
    transaction.addTransactionAcknowledgedMessage(m);
  }

  /**
   * A queue message one of the consumers handed to the application: acknowledged now, or with the
   * transaction.
   */
  void consumed(DorbevelMessage m)
    throws JMSException
  {
    if(getTransacted())
      addTransactionAcknowledgedMessage(m);
    else
      connection.acknowledgeMessages(new DorbevelMessage[] { m }, 0, 1, true);
  }

  /**
   * Adds a consumer of the named destination, whose messages the session or the connection
   * hands to it.
   */
  DorbevelMessageConsumer addConsumer(DorbevelMessageConsumer consumer, String destinationName)
  {
    consumer.destinationName = destinationName;

    synchronized(consumers)
    {
      consumers.add(consumer);
    }

    return consumer;
  }

  void removeConsumer(DorbevelMessageConsumer consumer)
  {
    synchronized(consumers)
    {
      consumers.remove(consumer);
    }
  }

  DorbevelMessageConsumer[] getConsumers()
  {
    synchronized(consumers)
    {
      return (DorbevelMessageConsumer[]) consumers.toArray(new DorbevelMessageConsumer[consumers.size()]);
    }
  }

  public
  boolean isClosed()
  {
    return closed;
  }

  public
  boolean getTransacted()
  {
    return transacted;
  }

  public
  int getAcknowledgeMode()
  {
    return acknowledgeMode;
  }

  /**
   * An XA session is its own session.
   */
  public
  Session getSession()
  {
    return this;
  }

  public
  void commit()
    throws JMSException
  {
    if(!transacted)
      throw new IllegalStateException("The session is not transacted");

    JMSTransactionParticipation done = transaction;
    transaction = new JMSTransactionParticipation(null);

    if(done.messages != null)
    {
      try
      {
        sendAll(done.messages);
      }
      catch(JMSException e)
      {
        connection.acknowledgeMessages(done.acknowledgedMessages, 0, done.acknowledgedMessagesCount, false);
        throw e;
      }
    }

    connection.acknowledgeMessages(done.acknowledgedMessages, 0, done.acknowledgedMessagesCount, true);
  }

  public
  void rollback()
    throws JMSException
  {
    if(!transacted)
      throw new IllegalStateException("The session is not transacted");

    JMSTransactionParticipation done = transaction;
    transaction = new JMSTransactionParticipation(null);

    connection.acknowledgeMessages(done.acknowledgedMessages, 0, done.acknowledgedMessagesCount, false);
  }

  /**
   * Nothing to redeliver outside a transaction: a message is acknowledged as it reaches the
   * application.
   */
  public
  void recover()
    throws JMSException
  {
    if(transacted)
      throw new IllegalStateException("A transacted session is recovered by rollback");
  }

  /**
   * Closes the consumers, which ends the receives waiting in them; what a transaction holds is
   * rolled back.
   */
  public
  void close()
  {
    closed = true;

    DorbevelMessageConsumer[] open = getConsumers();

    for(int i = 0; i < open.length; i++)
    {
      try
      {
        open[i].close();
      }
      catch(JMSException e)
      {
        System.err.println("Error closing a consumer: " + e.getMessage());
      }
    }

    if(transacted)
    {
      try
      {
        rollback();
      }
      catch(JMSException e)
      {
        System.err.println("Error rolling back a closed session: " + e.getMessage());
      }
    }

    connection.removeSession(this);
  }

  public
  Message createMessage()
  {
    return new DorbevelMessage();
  }

  public
  BytesMessage createBytesMessage()
  {
    return new DorbevelBytesMessage();
  }

  public
  MapMessage createMapMessage()
    throws JMSException
  {
    throw DorbevelConnection.unsupported("A map message");
  }

  public
  ObjectMessage createObjectMessage()
    throws JMSException
  {
    throw DorbevelConnection.unsupported("An object message");
  }

  public
  ObjectMessage createObjectMessage(Serializable object)
    throws JMSException
  {
    throw DorbevelConnection.unsupported("An object message");
  }

  public
  StreamMessage createStreamMessage()
    throws JMSException
  {
    throw DorbevelConnection.unsupported("A stream message");
  }

  public
  TextMessage createTextMessage()
    throws JMSException
  {
    throw DorbevelConnection.unsupported("A text message");
  }

  public
  TextMessage createTextMessage(String text)
    throws JMSException
  {
    throw DorbevelConnection.unsupported("A text message");
  }

  public
  MessageListener getMessageListener()
    throws JMSException
  {
    throw DorbevelConnection.unsupported("A session message listener");
  }

  public
  void setMessageListener(MessageListener listener)
    throws JMSException
  {
    throw DorbevelConnection.unsupported("A session message listener");
  }

  public
  void run()
  {
    throw new UnsupportedOperationException("A session message listener is not supported by the multicast JMS provider");
  }

  public
  MessageProducer createProducer(Destination destination)
    throws JMSException
  {
    throw DorbevelConnection.unsupported("A producer of the unified domain");
  }

  public
  MessageConsumer createConsumer(Destination destination)
    throws JMSException
  {
    throw DorbevelConnection.unsupported("A consumer of the unified domain");
  }

  public
  MessageConsumer createConsumer(Destination destination, String messageSelector)
    throws JMSException
  {
    throw DorbevelConnection.unsupported("A consumer of the unified domain");
  }

  public
  MessageConsumer createConsumer(Destination destination, String messageSelector, boolean noLocal)
    throws JMSException
  {
    throw DorbevelConnection.unsupported("A consumer of the unified domain");
  }

  public
  TopicSubscriber createDurableSubscriber(Topic topic, String name)
    throws JMSException
  {
    throw DorbevelConnection.unsupported("A durable subscriber");
  }

  public
  TopicSubscriber createDurableSubscriber(Topic topic, String name, String messageSelector, boolean noLocal)
    throws JMSException
  {
    throw DorbevelConnection.unsupported("A durable subscriber");
  }

  public
  void unsubscribe(String name)
    throws JMSException
  {
    throw DorbevelConnection.unsupported("A durable subscriber");
  }

  public
  TemporaryTopic createTemporaryTopic()
    throws JMSException
  {
    throw DorbevelConnection.unsupported("A temporary topic");
  }

  public
  TemporaryQueue createTemporaryQueue()
    throws JMSException
  {
    throw DorbevelConnection.unsupported("A temporary queue");
  }

  public
  QueueBrowser createBrowser(Queue queue)
    throws JMSException
  {
    throw DorbevelConnection.unsupported("A queue browser");
  }

  public
  QueueBrowser createBrowser(Queue queue, String messageSelector)
    throws JMSException
  {
    throw DorbevelConnection.unsupported("A queue browser");
  }
}
