/*
 * Checks that closing a queue consumer wakes a receive without timeout that waits on it in another
 * thread, and that this receive returns null. The two threads share a one-element array that the
 * receiver overwrites with whatever receive returns; the test thread closes the consumer, joins
 * for up to ten seconds and then checks the array.
 */
package com.dorbevel.server.jms;

import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.Session;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/**
 * Closing a consumer while a receive on it waits for a message.
 */
public class BlockedReceiveCloseTest
  extends JMSServerFixture
{
  @Test( timeout = 20000 )
  public void closeMakesTheBlockedReceiveReturnNull()
    throws Exception
  {
    QueueConnection connection = ( (QueueConnectionFactory) server.lookup( "jms/QueueConnectionFactory" ) ).createQueueConnection( USER, PASSWORD );
    try
    {
      connection.start();
      Session session = connection.createQueueSession( false, Session.AUTO_ACKNOWLEDGE );
      final MessageConsumer consumer = session.createConsumer( (Queue) server.lookup( "jms/demoQueue" ) );
      // Preset to a non-null message, so the null assertion only passes if receive really returned
      // null rather than never returning or throwing.
      final Message[] received = { session.createTextMessage( "not yet returned" ) };
      Thread receiver = new Thread()
      {
        public void run()
        {
          try
          {
            received[0] = consumer.receive();
          }
          catch ( Exception e )
          {
            e.printStackTrace();
          }
        }
      };
      receiver.start();
      // Gives the receiver time to be waiting inside receive before close, so that close hits a
      // blocked receive.
      Thread.sleep( 300 );

      consumer.close();
      receiver.join( 10000 );
      assertFalse( "receive still blocked", receiver.isAlive() );
      assertNull( received[0] );
    }
    finally
    {
      connection.close();
    }
  }
}
