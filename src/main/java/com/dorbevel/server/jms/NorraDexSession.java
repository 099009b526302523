package com.dorbevel.server.jms;

import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.ServerSession;
import javax.jms.Session;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.Transaction;

/**
 * One session of a NorraDexSessionPool with its consumer on the pool's destination. A
 * message-driven bean's listener takes it, receives one message through it and gives it back.
 * When the bean's transactions are container-managed the session is transacted and follows the
 * transaction the message is received in: the receipt is committed with it, and a rolled back
 * transaction has the message redelivered.
 */
public class NorraDexSession
  implements ServerSession
{
  private NorraDexSessionPool pool;
  private Session session;
  private MessageConsumer consumer;
  private Transaction transaction;

  NorraDexSession( NorraDexSessionPool pool, Session session, MessageConsumer consumer )
  {
    this.pool = pool;
    this.session = session;
    this.consumer = consumer;
  }

  public Session getSession()
  {
    return session;
  }

  public MessageConsumer getConsumer()
  {
    return consumer;
  }

  /**
   * Runs the session's own message listener, if one was set on it.
   */
  public void start()
  {
    session.run();
  }

  /**
   * Whether the bean is called on another thread than the one that received the message.
   */
  public boolean isMigrateThread()
  {
    return pool.isMigrateThread();
  }

  public Transaction getTransaction()
  {
    return transaction;
  }

  /**
   * Ties the session's work to the transaction: when it completes, what was received is committed
   * or, on any other outcome, rolled back for redelivery.
   */
  public void setTransaction( Transaction transaction )
  {
    this.transaction = transaction;
    if ( transaction == null || !pool.isTransacted() )
      return;

    try
    {
      transaction.registerSynchronization( new Synchronization()
      {
        public void beforeCompletion()
        {
        }

        public void afterCompletion( int status )
        {
          try
          {
            if ( status == Status.STATUS_COMMITTED )
              session.commit();
            else
              session.rollback();
          }
          catch ( JMSException e )
          {
            pool.log( "Error completing the JMS session of " + pool.getName(), e );
          }
        }
      } );
    }
    catch ( Exception e )
    {
      throw new IllegalStateException( "The JMS session of " + pool.getName() + " cannot join the transaction: " + e );
    }
  }

  /**
   * Gives the session back to its pool; a failed one is closed instead.
   */
  public void release( boolean failed )
  {
    pool.release( this, failed );
  }

  void close()
  {
    try
    {
      session.close();
    }
    catch ( JMSException e )
    {
      // closed with its connection already
    }
  }
}
