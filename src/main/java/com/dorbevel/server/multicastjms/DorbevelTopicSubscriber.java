/*
 * Delivers topic messages to one subscriber, either by pushing each one to a registered listener
 * or by buffering it in a list that the receive methods drain. addMessage is the producer side: it
 * filters by noLocal and the selector, then either calls handleMessageListener or appends to
 * messageQueue and wakes waiters. The receive variants and close all synchronize and wait on
 * messageQueue, so additions and close wake blocked receivers through the same monitor. Inside the
 * application server, setMessageListener captures the caller's context container and user, and
 * handleMessageListenerAction swaps them into the delivering thread's state around onMessage and
 * restores them afterwards.
 */
package com.dorbevel.server.multicastjms;

import com.dorbevel.security.User;
import com.dorbevel.server.ApplicationClient;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ApplicationServerTransaction;
import com.dorbevel.server.ContextContainer;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.jms.MessageSelector;

import java.util.ArrayList;
import java.util.List;

import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;
import javax.naming.NamingException;

/**
 * Subscriber to a topic. Closing it clears the messages still waiting
 * in its queue.
 *
 * @see javax.jms.TopicSubscriber
 * @see javax.jms.TopicSession
 */

public class DorbevelTopicSubscriber extends DorbevelMessageConsumer
  implements TopicSubscriber
{
  protected DorbevelTopicSession session;
  protected DorbevelTopic topic;
  protected boolean noLocal;
  protected MessageSelector selector;

  /**
   * Guarded by its own monitor; addMessage, the receive methods and close synchronize on it, and
   * blocked receivers depend on the notifyAll calls in addMessage and close.
   */
  protected List messageQueue = new ArrayList();

  /**
   * Set by setMessageListener in the server environment to the registering thread's context
   * container, or else to the current ApplicationClient; installed into the delivering thread's
   * state while onMessage runs.
   */
  protected Object messageListenerContext;
  /**
   * User of the registering thread, installed into the delivering thread's state next to
   * messageListenerContext.
   */
  protected Object messageListenerUser;


  /**
   * Registers interest in the topic name with the session as soon as the subscriber exists, so
   * matching messages start arriving through addMessage.
   */
  protected
  DorbevelTopicSubscriber(DorbevelTopicSession session, DorbevelTopic topic, String messageSelector) 
    throws JMSException
  {
    super(messageSelector);

    this.session = session;
    this.topic = topic;
    this.noLocal = noLocal;

    session.registerTopicInterest(topic.getTopicName());
  }

  /**
   * A null selector means every message passes the selector check in addMessage.
   */
  public
  DorbevelTopicSubscriber(DorbevelTopicSession session, DorbevelTopic topic) 
    throws JMSException
  {
    this(session, topic, (String)null);
  }

  /**
   * @param selector only messages with properties matching the message selector
   *                 expression are delivered. A value of null indicates that
   *                 there is no message selector for the message consumer.
   * @param noLocal - if true then any locally published messages are not received
   */
  public
  DorbevelTopicSubscriber(DorbevelTopicSession session, DorbevelTopic topic, String selector, boolean noLocal)
    throws InvalidSelectorException, JMSException
  {
    // Chains through the two-argument constructor, so topic interest is registered before the
    // selector string is parsed.
    this(session, topic);

    if(selector != null)
      this.selector = MessageSelector.getSelector(selector);

    this.noLocal = noLocal;
  }

  /**
   * Add a received Message to my Queue, or hand it to the message listener
   */
  void addMessage(DorbevelMessage m)
  {
    // The sender check runs before the selector, so a local message is dropped without being
    // evaluated when noLocal is set.
    if(noLocal && m.sender == session.connection.clientID)
      return;

    if(selector != null && !selector.isSelected(m))
      return;

    // A registered listener takes every accepted message; nothing is queued while one is set.
    if(messageListener != null)
      handleMessageListener(m);
    else
    {
      synchronized(messageQueue)
      {
        messageQueue.add(m);
        // Wakes every thread blocked in receive or receive(long) so one of them can take the
        // message.
        messageQueue.notifyAll();
      }
    }
  }

  protected
  void handleMessageListener(final DorbevelMessage message)
  {
    // Outside the server environment there is no thread state to swap, so the listener runs with
    // null state on the calling thread.
    if(ApplicationServer.isServerEnvironment())
    {
      // For a local connection with an asynchronous listener, delivery moves to the server thread
      // pool so the publishing thread is not blocked; the thread state read inside run is the pool
      // thread's. Synchronous listeners and other connections run on the calling thread.
      if(session.connection instanceof LocalTopicConnection &&
         !(messageListener instanceof SynchronousMessageListener))
        ((LocalTopicConnection) session.connection).getServer()
                                                   .getApplicationServer()
                                                   .getThreadPool()
                                                   .launch(new Runnable()
                                                            {
                                                              public
                                                              void run()
                                                              {
                                                                handleMessageListenerAction(message,
                                                                                            ThreadState.getCurrentState());
                                                              }
                                                            });
      else
        handleMessageListenerAction(message, ThreadState.getCurrentState());
    }
    else
      handleMessageListenerAction(message, null);
  }

  /**
   * Swaps the captured listener context and user into the given thread state, calls onMessage, and
   * restores the previous values in finally even when the listener throws.
   */
  public
  void handleMessageListenerAction(DorbevelMessage m, ThreadState state)
  {
    ContextContainer previousContext = null;
    ApplicationServerTransaction previousTransaction = null;
    User previousUser = null;

    if(state != null)
    {
      previousContext = state.contextContainer;
      previousTransaction = state.transaction;
      previousUser = state.user;

      // Clearing the transaction keeps onMessage from running inside whatever transaction the
      // delivering thread had open.
      state.transaction = null;

      state.contextContainer = (ContextContainer) messageListenerContext;
      state.user = (User) messageListenerUser;
    }

    try
    {
      // Every Throwable from the listener is caught here, so a failing listener never reaches the
      // delivery path that called addMessage.
      messageListener.onMessage(m);
    }
    catch(Throwable e)
    {
      try
      {
        // Logs through the listener's application when the captured context has one; otherwise, or
        // when looking it up throws NamingException, prints the stack trace.
        if(messageListenerContext != null &&
           ((ContextContainer) messageListenerContext).getApplication() != null)
          ((ContextContainer) messageListenerContext).getApplication()
            .log("Error in "+
                 (messageListener == null 
                 ? "" 
                 : messageListener.getClass().getName())+
                 ".onMessage(...)", e);
        else
          e.printStackTrace();
      }
      catch(NamingException ne)
      {
        e.printStackTrace();
      }
    }
    finally
    {
      if(state != null)
      {
        state.contextContainer = previousContext;
        state.transaction = previousTransaction;
        state.user = previousUser;
      }
    }
  }

  /**
   * Must be called on the thread whose context and user should apply to later deliveries, since
   * they are captured from the current ThreadState here.
   */
  public
  void setMessageListener(MessageListener listener)
  {
    super.setMessageListener(listener);

    if(ApplicationServer.isServerEnvironment())
    {
      ThreadState state = ThreadState.getCurrentState();

      if(state != null)
      {
        messageListenerContext = state.contextContainer;
        messageListenerUser = state.getUser();
      }
      else
      {
        messageListenerContext = null;
        messageListenerUser = null;
      }

      // With no context container on the thread, an ApplicationClient is used as the listener
      // context when one is current.
      if(messageListenerContext == null)
      {
        ApplicationClient client = ApplicationClient.getCurrentClient();

        if(client != null)
          messageListenerContext = client;
      }
    }

    // Assigned after the context is captured, so a concurrent addMessage that sees the new
    // listener also finds its context set.
    messageListener = listener;
  }

  public
  boolean getNoLocal()
  {
    return noLocal;
  }

  public 
  Topic getTopic()
  {
    return topic;
  }

  public
  Message receive(long timeOut)
    throws JMSException
  {
    // Turns the relative timeout into an absolute deadline; for example 500 at a clock of 1000
    // gives 1500.
    timeOut += System.currentTimeMillis();

    DorbevelMessage m;

    synchronized(messageQueue)
    {
      while(true)
      {
        if(messageQueue.size() == 0)
        {
          if(session.isClosed())
            throw new JMSException("Session closed");

          try
          {
            // The remaining time is recomputed on every pass, so a wakeup that finds the queue
            // still empty waits only for what is left; at zero or less it does not wait.
            long diff = timeOut - System.currentTimeMillis();

            if(diff > 0)
              messageQueue.wait(diff);
          }
          catch(InterruptedException ignore)
          {
            throw new JMSException("Interrupted");
          }

          // Null is returned only once the deadline has passed; otherwise the loop checks the
          // queue again.
          if(timeOut < System.currentTimeMillis())
            return null;
        }
        else
        {
          // A disconnect reported by the connection is raised only when a message is available to
          // take.
          if(session.connection.disconnectedMessage != null)
            throw new JMSException(session.connection.disconnectedMessage);

          if(messageQueue.size() < 1)
            throw new JMSException("Closed");

          // Removing from index 0 keeps delivery in arrival order.
          m = (DorbevelMessage)messageQueue.remove(0);
          return m;
        }
      }
    }
  }

  public
  Message receive()
    throws JMSException
  {
    DorbevelMessage m;

    synchronized(messageQueue)
    {
      while(messageQueue.size() == 0)
      {
        if(session.isClosed())
          throw new JMSException("Session closed");

        try
        {
          // Waits with no time limit; only a notifyAll from addMessage or close, or an interrupt,
          // ends the wait.
          messageQueue.wait();
        }
        catch(InterruptedException ignore)
        {
          // An interrupt that comes with a closed session is reported as a closed session rather
          // than an interruption.
          if(session.isClosed())
            throw new JMSException("Session closed");

          throw new JMSException("Interrupted");
        }
      }

      if(session.connection.disconnectedMessage != null)
        throw new JMSException(session.connection.disconnectedMessage);

      if(messageQueue.size() < 1)
        throw new JMSException("Closed");

      m = (DorbevelMessage)messageQueue.remove(0);
    }

    return m;
  }

  public
  Message receiveNoWait()
    throws JMSException
  {
    // Returns immediately: the first queued message, or null when the queue is empty.
    synchronized(messageQueue)
    {
      if(messageQueue.size() == 0)
        return null;

      return (DorbevelMessage)messageQueue.remove(0);
    }
  }

  public
  void close() 
  {
    // Clearing under the monitor discards undelivered messages; woken receivers find the queue
    // empty and check the session state again.
    synchronized(messageQueue)
    {
      messageQueue.clear();
      messageQueue.notifyAll();
    }
  }
}
