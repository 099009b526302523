/*
 * Checks what survives a restart of the fixture's JMS server: persistent queue messages and
 * durable subscriptions do, non-persistent and uncommitted messages do not. restart closes the
 * server and starts a new one on the same port from the same folder; since jms.xml is already
 * there, startServer reuses it and with it the queue and topic persistence files. The last test
 * stops the server and dumps the queue's persistence file with ServerFile.main, capturing
 * System.out.
 */
package com.dorbevel.server.jms;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import javax.jms.DeliveryMode;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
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

/**
 * A queue with a persistence file keeps its persistent messages when the server stops and starts
 * again.
 */
public class JMSPersistenceTest
  extends JMSServerFixture
{
  /**
   * The connection is started before it is returned, because under JMS a stopped connection
   * delivers no messages to receive.
   */
  private QueueConnection connect()
    throws Exception
  {
    QueueConnection conn = ( (QueueConnectionFactory) server.lookup( "jms/QueueConnectionFactory" ) ).createQueueConnection( USER, PASSWORD );
    conn.start();
    return conn;
  }

  @Test
  public void persistentMessageSurvivesRestart()
    throws Exception
  {
    Queue queue = (Queue) server.lookup( "jms/demoQueue" );
    QueueConnection conn = connect();
    QueueSession session = conn.createQueueSession( false, Session.AUTO_ACKNOWLEDGE );
    QueueSender sender = session.createSender( queue );
    sender.send( session.createTextMessage( "kept" ) );
    // Non-persistent, priority 4 and time-to-live 0, which JMS reads as never expiring, so only
    // the restart can lose it.
    sender.send( session.createTextMessage( "lost" ), DeliveryMode.NON_PERSISTENT, 4, 0 );
    QueueSession txSession = conn.createQueueSession( true, Session.SESSION_TRANSACTED );
    // Sent in a transacted session that is never committed before the connection closes, so it
    // must not reach the queue.
    txSession.createSender( queue ).send( txSession.createTextMessage( "never committed" ) );
    conn.close();

    restart();

    conn = connect();
    try
    {
      QueueReceiver receiver = conn.createQueueSession( false, Session.AUTO_ACKNOWLEDGE ).createReceiver( (Queue) server.lookup( "jms/demoQueue" ) );
      assertEquals( "kept", ( (TextMessage) receiver.receive( 5000 ) ).getText() );
      // Nothing follows "kept" within 300 ms: neither the non-persistent nor the uncommitted
      // message came back.
      assertNull( receiver.receive( 300 ) );
    }
    finally
    {
      conn.close();
    }
  }

  @Test
  public void durableSubscriptionSurvivesRestart()
    throws Exception
  {
    Topic topic = (Topic) server.lookup( "jms/demoTopic" );
    TopicConnectionFactory factory = (TopicConnectionFactory) server.lookup( "jms/TopicConnectionFactory" );
    TopicConnection conn = factory.createTopicConnection( USER, PASSWORD );
    // A durable subscription needs a client ID; this connection only registers "sub" and closes,
    // so the message published next from a connection without a client ID must be stored for it.
    conn.setClientID( "client1" );
    conn.createTopicSession( false, Session.AUTO_ACKNOWLEDGE ).createDurableSubscriber( topic, "sub" );
    conn.close();
    conn = factory.createTopicConnection( USER, PASSWORD );
    TopicSession session = conn.createTopicSession( false, Session.AUTO_ACKNOWLEDGE );
    session.createPublisher( topic ).publish( session.createTextMessage( "for sub" ) );
    conn.close();

    restart();

    conn = ( (TopicConnectionFactory) server.lookup( "jms/TopicConnectionFactory" ) ).createTopicConnection( USER, PASSWORD );
    try
    {
      // The same client ID and subscription name after the restart reattach to the stored
      // subscription; the ID is set before start, as JMS requires.
      conn.setClientID( "client1" );
      conn.start();
      TopicSubscriber sub = conn.createTopicSession( false, Session.AUTO_ACKNOWLEDGE ).createDurableSubscriber( (Topic) server.lookup( "jms/demoTopic" ), "sub" );
      assertEquals( "for sub", ( (TextMessage) sub.receive( 5000 ) ).getText() );
    }
    finally
    {
      conn.close();
    }
  }

  private void restart()
    throws Exception
  {
    // Closing first frees the port and the persistence files for the new server; the port is still
    // read from the closed server's socket.
    server.close();
    int port = server.getSocket().getLocalPort();
    // Cleared before starting again, so that if startServer throws, the @After method does not
    // close the old server a second time.
    server = null;
    server = startServer( dir, port );
  }

  @Test
  public void serverFileMainDumpsRootAndPages()
    throws Exception
  {
    QueueConnection conn = connect();
    QueueSession session = conn.createQueueSession( false, Session.AUTO_ACKNOWLEDGE );
    session.createSender( (Queue) server.lookup( "jms/demoQueue" ) ).send( session.createTextMessage( "on disk" ) );
    conn.close();
    server.close();
    server = null;

    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    PrintStream old = System.out;
    System.setOut( new PrintStream( bout, true ) );
    try
    {
      ServerFile.main( new String[] { new File( dir, "demoQueue.persistence" ).getPath() } );
    }
    finally
    {
      System.setOut( old );
    }
    // The dump is only searched for its page header, the used marker and the stored message text,
    // not compared whole.
    String dump = bout.toString();
    assertTrue( dump, dump.indexOf( "page[0]: (3=queue) 512" ) >= 0 );
    assertTrue( dump, dump.indexOf( "(17=used)" ) >= 0 );
    assertTrue( dump, dump.indexOf( "<text>on disk</text>" ) >= 0 );
  }
}
