/*
 * Tests the server-session pool a message-driven bean receives through, using a queue connection
 * factory from a provider singleton aimed at the fixture server's loopback port. send puts a text
 * message with a kind property on jms/demoQueue over a connection it opens and closes itself. pool
 * builds a pool on that queue in which only the transaction mode and the selector vary. Each test
 * takes sessions with getServerSession, receives through the session's consumer, and returns
 * sessions with release. CompletingTransaction stands in for a container transaction and only
 * reports its outcome to registered synchronizations.
 */
package com.dorbevel.server.jms;

import com.norradex.messaging.OrionJMSProvider;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.InvalidSelectorException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.Transaction;
import javax.transaction.xa.XAResource;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The sessions a message-driven bean receives through, on the JMS server reached the way a
 * deployed bean reaches it (a factory of OrionJMSProvider).
 */
public class NorraDexSessionPoolTest
  extends JMSServerFixture
{
  private ConnectionFactory factory()
  {
    // Each call creates a new factory, and send and the pools each connect through their own.
    return OrionJMSProvider.getInstance().createQueueConnectionFactory( InetAddress.getLoopbackAddress(), server.getSocket().getLocalPort(), USER, PASSWORD );
  }

  private NorraDexSessionPool pool( boolean transacted, String selector )
    throws Exception
  {
    // Across the tests only transacted and selector change; the destination is always
    // jms/demoQueue with AUTO_ACKNOWLEDGE.
    return new NorraDexSessionPool( null, 0L, 2, factory(), false, (Queue) server.lookup( "jms/demoQueue" ), transacted,
                                    Session.AUTO_ACKNOWLEDGE, false, "javax.jms.Queue", "TestBean", false, null, selector,
                                    "jms/QueueConnectionFactory", "jms/demoQueue" );
  }

  private void send( String text, String kind )
    throws Exception
  {
    Connection connection = factory().createConnection();
    try
    {
      Session session = connection.createSession( false, Session.AUTO_ACKNOWLEDGE );
      MessageProducer producer = session.createProducer( (Queue) server.lookup( "jms/demoQueue" ) );
      TextMessage message = session.createTextMessage( text );
      // kind is the property the selectors in these tests filter on.
      message.setStringProperty( "kind", kind );
      producer.send( message );
    }
    finally
    {
      connection.close();
    }
  }

  @Test
  public void selectorFiltersAndDestroyStopsDelivery()
    throws Exception
  {
    // Both messages are on the queue before the pool exists, so the selector, not timing, decides
    // which one the bean gets.
    send( "not for the bean", "other" );
    send( "for the bean", "wanted" );

    NorraDexSessionPool pool = pool( false, "kind = 'wanted'" );
    NorraDexSession session = (NorraDexSession) pool.getServerSession();
    assertEquals( "for the bean", ( (TextMessage) session.getConsumer().receive( 5000 ) ).getText() );
    // The 'other' message is still queued but doesn't match; getting null after 300 ms shows the
    // selector kept it out.
    assertNull( session.getConsumer().receive( 300 ) );
    session.release( false );

    NorraDexSession taken = (NorraDexSession) pool.getServerSession();
    pool.markDestroyed();
    // markDestroyed is called before destroy. After that, a session that is still held either
    // receives nothing or throws IllegalStateException because its consumer is closed, and the
    // test accepts both.
    pool.destroy();
    send( "after the undeployment", "wanted" );
    try
    {
      assertNull( taken.getConsumer().receive( 300 ) );
    }
    catch ( javax.jms.IllegalStateException closed )
    {
    }

    try
    {
      // A destroyed pool must refuse to hand out sessions by throwing IllegalStateException.
      pool.getServerSession();
      fail( "a destroyed pool handed out a session" );
    }
    catch ( javax.jms.IllegalStateException expected )
    {
    }
  }

  @Test
  public void rolledBackTransactionRedeliversTheMessage()
    throws Exception
  {
    send( "once more", "wanted" );
    NorraDexSessionPool pool = pool( true, null );
    try
    {
      CompletingTransaction transaction = new CompletingTransaction();
      NorraDexSession session = (NorraDexSession) pool.getServerSession();
      // The transaction is attached before the receive. complete only calls afterCompletion on
      // registered synchronizations, so the rollback reaches the session only through a
      // synchronization it registered on this transaction.
      session.setTransaction( transaction );
      Message first = session.getConsumer().receive( 5000 );
      assertEquals( "once more", ( (TextMessage) first ).getText() );
      transaction.complete( Status.STATUS_ROLLEDBACK );
      session.setTransaction( null );
      session.release( false );

      transaction = new CompletingTransaction();
      // getServerSessionFull takes the transaction directly, instead of a separate setTransaction
      // call.
      session = (NorraDexSession) pool.getServerSessionFull( transaction );
      Message again = session.getConsumer().receive( 5000 );
      assertEquals( "once more", ( (TextMessage) again ).getText() );
      // The rolled-back message comes again with JMSRedelivered set.
      assertTrue( again.getJMSRedelivered() );
      transaction.complete( Status.STATUS_COMMITTED );
      session.release( false );

      session = (NorraDexSession) pool.getServerSession();
      // After the commit the message is gone; a 300 ms wait returning null shows it was not put
      // back.
      assertNull( "a committed message came again", session.getConsumer().receive( 300 ) );
      session.release( false );
    }
    finally
    {
      pool.destroy();
    }
  }

  @Test( expected = InvalidSelectorException.class )
  public void invalidSelectorFailsTheDeployment()
    throws Exception
  {
    // A selector cut off after '=' makes the pool constructor itself throw
    // InvalidSelectorException, before any session is taken.
    pool( false, "kind = " );
  }

  /**
   * A transaction that only tells its synchronizations how it ended.
   */
  static class CompletingTransaction
    implements Transaction
  {
    private List synchronizations = new ArrayList();

    /**
     * Calls afterCompletion with the given status on each synchronization, in registration order.
     * Nothing else changes, so getStatus still answers STATUS_ACTIVE afterwards.
     */
    void complete( int status )
    {
      for ( int i = 0; i < synchronizations.size(); i++ )
        ( (Synchronization) synchronizations.get( i ) ).afterCompletion( status );
    }

    public void registerSynchronization( Synchronization synchronization )
    {
      synchronizations.add( synchronization );
    }

    public void commit()
    {
      // commit and the other operations that throw UnsupportedOperationException are never called
      // in these tests; a call from the pool would fail the test.
      throw new UnsupportedOperationException();
    }

    public boolean delistResource( XAResource resource, int flag )
    {
      throw new UnsupportedOperationException();
    }

    public boolean enlistResource( XAResource resource )
    {
      throw new UnsupportedOperationException();
    }

    public int getStatus()
    {
      return Status.STATUS_ACTIVE;
    }

    public void rollback()
    {
      throw new UnsupportedOperationException();
    }

    public void setRollbackOnly()
    {
      throw new UnsupportedOperationException();
    }
  }
}
