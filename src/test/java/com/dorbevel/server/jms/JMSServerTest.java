/*
 * Exercises the fixture's JMS server with clients in the same JVM: queues give each message to one
 * receiver, topics to every subscriber, durable subscriptions keep messages while away,
 * transactions hide sends until commit and redeliver on rollback, temporary queues carry replies,
 * selectors filter, and a wrong password is refused. Connections come from the factories looked up
 * by location and log in as USER; the helpers start them so receive can deliver. Each test closes
 * its connections in finally.
 */
package com.dorbevel.server.jms;

import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The JMS server of a jms.xml with a queue, a topic and a queue and a topic connection factory,
 * used by clients in its own JVM.
 */
public class JMSServerTest
  extends JMSServerFixture
{
  private QueueConnection queueConnection()
    throws JMSException
  {
    QueueConnection conn = ( (QueueConnectionFactory) server.lookup( "jms/QueueConnectionFactory" ) ).createQueueConnection( USER, PASSWORD );
    conn.start();
    return conn;
  }

  /**
   * JMS lets the client ID be set only before the connection is used, so it is set before start;
   * null leaves it unset for non-durable use.
   */
  private TopicConnection topicConnection( String clientID )
    throws JMSException
  {
    TopicConnection conn = ( (TopicConnectionFactory) server.lookup( "jms/TopicConnectionFactory" ) ).createTopicConnection( USER, PASSWORD );
    if ( clientID != null )
      conn.setClientID( clientID );
    conn.start();
    return conn;
  }

  @Test
  public void queueGivesEachMessageToOneReceiver()
    throws Exception
  {
    QueueConnection conn = queueConnection();
    try
    {
      QueueSession session = conn.createQueueSession( false, Session.AUTO_ACKNOWLEDGE );
      Queue queue = (Queue) server.lookup( "jms/demoQueue" );
      QueueReceiver first = session.createReceiver( queue );
      QueueReceiver second = session.createReceiver( queue );
      session.createSender( queue ).send( session.createTextMessage( "hello" ) );

      TextMessage msg = (TextMessage) first.receive( 5000 );
      assertEquals( "hello", msg.getText() );
      // The received message's destination must equal the queue looked up by location.
      assertEquals( queue, msg.getJMSDestination() );
      // With two receivers on one queue the test expects the message at the first and nothing left
      // for the second.
      assertNull( second.receiveNoWait() );
    }
    finally
    {
      conn.close();
    }
  }

  @Test
  public void topicDeliversToEverySubscriber()
    throws Exception
  {
    TopicConnection conn = topicConnection( null );
    try
    {
      TopicSession session = conn.createTopicSession( false, Session.AUTO_ACKNOWLEDGE );
      Topic topic = (Topic) server.lookup( "jms/demoTopic" );
      // Both subscribers exist before the publish, since non-durable subscribers only get messages
      // published while they exist.
      TopicSubscriber first = session.createSubscriber( topic );
      TopicSubscriber second = session.createSubscriber( topic );
      session.createPublisher( topic ).publish( session.createTextMessage( "news" ) );

      assertEquals( "news", ( (TextMessage) first.receive( 5000 ) ).getText() );
      assertEquals( "news", ( (TextMessage) second.receive( 5000 ) ).getText() );
    }
    finally
    {
      conn.close();
    }
  }

  @Test
  public void durableSubscriberGetsWhatWasPublishedWhileAway()
    throws Exception
  {
    Topic topic = (Topic) server.lookup( "jms/demoTopic" );
    TopicConnection conn = topicConnection( "client1" );
    // This connection only registers the durable subscription "sub" and closes; the message is
    // then published while no client with that ID is connected.
    conn.createTopicSession( false, Session.AUTO_ACKNOWLEDGE ).createDurableSubscriber( topic, "sub" );
    conn.close();

    TopicConnection publisher = topicConnection( null );
    TopicSession pubSession = publisher.createTopicSession( false, Session.AUTO_ACKNOWLEDGE );
    pubSession.createPublisher( topic ).publish( pubSession.createTextMessage( "while away" ) );
    publisher.close();

    conn = topicConnection( "client1" );
    try
    {
      TopicSession session = conn.createTopicSession( false, Session.AUTO_ACKNOWLEDGE );
      TopicSubscriber sub = session.createDurableSubscriber( topic, "sub" );
      assertEquals( "while away", ( (TextMessage) sub.receive( 5000 ) ).getText() );
      // The subscriber is closed before unsubscribe because JMS does not allow removing a
      // subscription that still has an active subscriber.
      sub.close();
      session.unsubscribe( "sub" );
    }
    finally
    {
      conn.close();
    }
  }

  @Test
  public void rollbackRedeliversAndCommitRemoves()
    throws Exception
  {
    QueueConnection conn = queueConnection();
    try
    {
      Queue queue = (Queue) server.lookup( "jms/demoQueue" );
      // One transacted session both sends and receives, so its own send stays invisible until
      // commit.
      QueueSession session = conn.createQueueSession( true, Session.SESSION_TRANSACTED );
      QueueSender sender = session.createSender( queue );
      QueueReceiver receiver = session.createReceiver( queue );

      sender.send( session.createTextMessage( "tx" ) );
      assertNull( "not visible before commit", receiver.receive( 200 ) );
      session.commit();

      Message first = receiver.receive( 5000 );
      assertTrue( !first.getJMSRedelivered() );
      // Rollback returns the received message to the queue; the same message ID comes back flagged
      // as redelivered with JMSXDeliveryCount 2, and only the second commit removes it.
      session.rollback();

      Message again = receiver.receive( 5000 );
      assertEquals( first.getJMSMessageID(), again.getJMSMessageID() );
      assertTrue( again.getJMSRedelivered() );
      assertEquals( 2, again.getIntProperty( "JMSXDeliveryCount" ) );
      session.commit();
      // After that commit the queue is empty within 200 ms.
      assertNull( receiver.receive( 200 ) );
    }
    finally
    {
      conn.close();
    }
  }

  @Test
  public void temporaryQueueCarriesTheReply()
    throws Exception
  {
    QueueConnection requester = queueConnection();
    QueueConnection responder = queueConnection();
    try
    {
      Queue queue = (Queue) server.lookup( "jms/demoQueue" );
      QueueSession reqSession = requester.createQueueSession( false, Session.AUTO_ACKNOWLEDGE );
      // The temporary queue belongs to the requester's connection; the responder reaches it only
      // through the reply-to header of the message it got.
      TemporaryQueue replyQueue = reqSession.createTemporaryQueue();
      TextMessage request = reqSession.createTextMessage( "ping" );
      request.setJMSReplyTo( replyQueue );
      reqSession.createSender( queue ).send( request );

      QueueSession resSession = responder.createQueueSession( false, Session.AUTO_ACKNOWLEDGE );
      Message got = resSession.createReceiver( queue ).receive( 5000 );
      TextMessage reply = resSession.createTextMessage( "pong" );
      // The reply carries the request's message ID as its correlation ID, which send set on the
      // request object, so the requester can match the answer.
      reply.setJMSCorrelationID( got.getJMSMessageID() );
      resSession.createSender( (Queue) got.getJMSReplyTo() ).send( reply );

      TextMessage answer = (TextMessage) reqSession.createReceiver( replyQueue ).receive( 5000 );
      assertEquals( "pong", answer.getText() );
      assertEquals( request.getJMSMessageID(), answer.getJMSCorrelationID() );
      try
      {
        // Under JMS only the connection that created a temporary queue may consume from it, so the
        // responder's receiver must be refused.
        resSession.createReceiver( (Queue) got.getJMSReplyTo() );
        fail( "another connection consumed from a temporary queue" );
      }
      catch ( JMSException expected )
      {
      }
    }
    finally
    {
      requester.close();
      responder.close();
    }
  }

  @Test
  public void selectorPicksMatchingMessages()
    throws Exception
  {
    QueueConnection conn = queueConnection();
    try
    {
      QueueSession session = conn.createQueueSession( false, Session.AUTO_ACKNOWLEDGE );
      Queue queue = (Queue) server.lookup( "jms/demoQueue" );
      QueueSender sender = session.createSender( queue );
      // Sends m0, m1 and m2 with property n set to 0, 1 and 2; the selector "n > 1" takes only m2,
      // and a plain receiver then gets m0 and m1 in send order, showing the selector left the
      // others queued.
      for ( int i = 0; i < 3; i++ )
      {
        TextMessage msg = session.createTextMessage( "m" + i );
        msg.setIntProperty( "n", i );
        sender.send( msg );
      }
      assertEquals( "m2", ( (TextMessage) session.createReceiver( queue, "n > 1" ).receive( 5000 ) ).getText() );
      QueueReceiver all = session.createReceiver( queue );
      assertEquals( "m0", ( (TextMessage) all.receive( 5000 ) ).getText() );
      assertEquals( "m1", ( (TextMessage) all.receive( 5000 ) ).getText() );
    }
    finally
    {
      conn.close();
    }
  }

  @Test
  public void wrongPasswordIsRefused()
    throws Exception
  {
    try
    {
      ( (QueueConnectionFactory) server.lookup( "jms/QueueConnectionFactory" ) ).createQueueConnection( USER, "wrong" );
      fail( "connected with a wrong password" );
    }
    catch ( JMSException expected )
    {
      // The security failure is accepted either as the thrown exception itself or as the exception
      // linked to it.
      assertTrue( expected.getLinkedException() instanceof JMSSecurityException || expected instanceof JMSSecurityException );
    }
  }
}
