package com.dorbevel.server.multicastjms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorbevel.server.multicastjms.deployment.QueueConnectionFactoryConfig;
import com.dorbevel.util.Logger;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import javax.jms.BytesMessage;
import javax.jms.Message;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.jms.XAQueueConnection;
import javax.jms.XAQueueSession;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Node;

/**
 * The JMS server of the multicastjms provider on loopback, reached by a local connection of a
 * factory configured in it and by connections over its socket.
 */
public class JMSServerTest
{
  /**
   * Milliseconds to wait for a message that must arrive; the 200 ms waits check that nothing
   * arrives.
   */
  private static final long WAIT = 10000;

  private JMSServer server;
  private InetAddress loopback;

  @Before
  public void setUp()
    throws Exception
  {
    loopback = InetAddress.getByName( "127.0.0.1" );
    // The configuration overrides only the address, the port and the logger; the logger is null.
    server = new JMSServer( null, new JMSServerConfig()
    {
      public InetAddress getAddress()
      {
        return loopback;
      }

      public int getPort()
      {
        // Port 0 makes the server take a free port, which the tests read back through
        // getSocket().getLocalPort().
        return 0;
      }

      public Logger getLogger()
      {
        return null;
      }
    } );
  }

  @After
  public void tearDown()
  {
    server.close();
  }

  /**
   * Builds an Xid with format id 1, a one-byte global id and an empty branch qualifier, so ids 1,
   * 2 and 3 are distinct transactions.
   */
  private static Xid xid( final int id )
  {
    return new Xid()
    {
      public int getFormatId()
      {
        return 1;
      }

      public byte[] getGlobalTransactionId()
      {
        return new byte[] { (byte) id };
      }

      public byte[] getBranchQualifier()
      {
        return new byte[0];
      }
    };
  }

  private static BytesMessage text( Session session, String text )
    throws Exception
  {
    BytesMessage m = session.createBytesMessage();
    m.writeUTF( text );
    return m;
  }

  private static String text( Message m )
    throws Exception
  {
    // The message must be a BytesMessage whose next field is a UTF string.
    return ( (BytesMessage) m ).readUTF();
  }

  @Test
  public void anXABranchSendsAtCommitAndHandsItsReceiptsBackAtRollback()
    throws Exception
  {
    String xml = "<xa-queue-connection-factory location=\"jms/QueueFactory\" host=\"127.0.0.1\"/>";
    Node node = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( new ByteArrayInputStream( xml.getBytes( StandardCharsets.UTF_8 ) ) ).getDocumentElement();
    // A factory built with the server object itself gives a local XA connection, as the next
    // assertion checks.
    DorbevelXAQueueConnectionFactory factory = new DorbevelXAQueueConnectionFactory( new QueueConnectionFactoryConfig( node, true ), server );

    XAQueueConnection connection = factory.createXAQueueConnection();
    assertTrue( connection instanceof LocalXAQueueConnection );
    XAQueueSession xaSession = connection.createXAQueueSession();
    XAResource resource = xaSession.getXAResource();
    QueueSession session = xaSession.getQueueSession();
    // A plain session on the same connection, outside the XA branch, observes what the branch
    // makes visible.
    QueueSession plain = connection.createQueueSession( false, Session.AUTO_ACKNOWLEDGE );
    javax.jms.Queue queue = session.createQueue( "orders" );

    QueueReceiver receiver = plain.createReceiver( queue );
    resource.start( xid( 1 ), XAResource.TMNOFLAGS );
    session.createSender( queue ).send( text( session, "a" ) );
    resource.end( xid( 1 ), XAResource.TMSUCCESS );
    // A send inside a branch stays invisible after end and becomes deliverable only at commit
    // (onePhase true).
    assertNull( receiver.receive( 200 ) );
    resource.commit( xid( 1 ), true );
    assertEquals( "a", text( receiver.receive( WAIT ) ) );
    receiver.close();

    // a message received in a branch that rolls back goes back to the queue, redelivered
    QueueReceiver xaReceiver = session.createReceiver( queue );
    // The plain sender delivers "b" at once; the XA receiver then takes it inside branch 2.
    plain.createSender( queue ).send( text( plain, "b" ) );
    resource.start( xid( 2 ), XAResource.TMNOFLAGS );
    Message m = xaReceiver.receive( WAIT );
    assertEquals( "b", text( m ) );
    assertFalse( m.getJMSRedelivered() );
    resource.end( xid( 2 ), XAResource.TMSUCCESS );
    resource.rollback( xid( 2 ) );
    m = xaReceiver.receive( WAIT );
    assertEquals( "b", text( m ) );
    // Rolling back branch 2 returns its receipt to the queue, and the second delivery carries the
    // redelivered flag.
    assertTrue( m.getJMSRedelivered() );
    connection.close();
  }

  @Test
  public void anXABranchResumedAfterASuspendCommitsTheWorkDoneBeforeIt()
    throws Exception
  {
    // This XA connection goes over the server's socket instead of the local path.
    XAQueueConnection connection = new DorbevelXAQueueConnectionFactory( loopback, server.getSocket().getLocalPort(), null, null ).createXAQueueConnection();
    XAQueueSession xaSession = connection.createXAQueueSession();
    XAResource resource = xaSession.getXAResource();
    QueueSession session = xaSession.getQueueSession();
    javax.jms.Queue queue = session.createQueue( "resumed" );
    QueueReceiver receiver = connection.createQueueSession( false, Session.AUTO_ACKNOWLEDGE ).createReceiver( queue );

    resource.start( xid( 3 ), XAResource.TMNOFLAGS );
    session.createSender( queue ).send( text( session, "a" ) );
    // Suspending and resuming the same xid keeps the send made before the suspend, and the commit
    // delivers it.
    resource.end( xid( 3 ), XAResource.TMSUSPEND );
    resource.start( xid( 3 ), XAResource.TMRESUME );
    resource.end( xid( 3 ), XAResource.TMSUCCESS );
    resource.commit( xid( 3 ), true );
    assertEquals( "a", text( receiver.receive( WAIT ) ) );
    connection.close();
  }

  @Test
  public void aClientThatLeavesWithAnUncommittedReceiptGivesItToTheNext()
    throws Exception
  {
    int port = server.getSocket().getLocalPort();
    QueueConnection first = new DorbevelQueueConnectionFactory( loopback, port, null, null ).createQueueConnection();
    QueueConnection second = new DorbevelQueueConnectionFactory( loopback, port, null, null ).createQueueConnection();
    assertFalse( first instanceof LocalXAQueueConnection );

    // In a transacted session a send is delivered only at commit, so the first receive finds
    // nothing.
    QueueSession firstSession = first.createQueueSession( true, Session.SESSION_TRANSACTED );
    javax.jms.Queue queue = firstSession.createQueue( "jobs" );
    QueueReceiver firstReceiver = firstSession.createReceiver( queue );
    QueueSender sender = firstSession.createSender( queue );
    sender.send( text( firstSession, "job" ) );
    assertNull( firstReceiver.receive( 200 ) );
    firstSession.commit();
    // The receipt of "job" stays uncommitted because firstSession is not committed again.
    assertEquals( "job", text( firstReceiver.receive( WAIT ) ) );

    QueueSession secondSession = second.createQueueSession( false, Session.AUTO_ACKNOWLEDGE );
    QueueReceiver secondReceiver = secondSession.createReceiver( queue );
    // Closing the first connection with the receipt uncommitted returns "job" to the queue, and
    // the second client gets it marked redelivered.
    first.close();
    Message m = secondReceiver.receive( WAIT );
    assertEquals( "job", text( m ) );
    assertTrue( m.getJMSRedelivered() );
    second.close();
  }

  @Test
  public void aTopicOverTheSocketReachesTheOtherSubscribersOnly()
    throws Exception
  {
    int port = server.getSocket().getLocalPort();
    // Both topic connections go over the socket and come back as PointcastXATopicConnection.
    TopicConnection a = new DorbevelXATopicConnectionFactory( loopback, port, 0, null, null ).createXATopicConnection();
    TopicConnection b = new DorbevelXATopicConnectionFactory( loopback, port, 0, null, null ).createXATopicConnection();
    assertTrue( a instanceof PointcastXATopicConnection );
    a.start();
    b.start();

    TopicSession sessionA = a.createTopicSession( false, Session.AUTO_ACKNOWLEDGE );
    TopicSession sessionB = b.createTopicSession( false, Session.AUTO_ACKNOWLEDGE );
    Topic topic = sessionA.createTopic( "news" );
    // With noLocal set, this subscriber must not get what its own connection publishes.
    TopicSubscriber own = sessionA.createSubscriber( topic, null, true );
    // The other subscriber accepts only messages whose kind property is 'sport'.
    TopicSubscriber other = sessionB.createSubscriber( topic, "kind = 'sport'", false );

    BytesMessage weather = text( sessionA, "rain" );
    weather.setStringProperty( "kind", "weather" );
    sessionA.createPublisher( topic ).publish( weather );
    BytesMessage sport = text( sessionA, "goal" );
    sport.setStringProperty( "kind", "sport" );
    sessionA.createPublisher( topic ).publish( sport );

    // Only "goal" passes the selector, "rain" is filtered out, and the publisher's own subscriber
    // receives nothing.
    assertEquals( "goal", text( other.receive( WAIT ) ) );
    assertNull( other.receiveNoWait() );
    assertNull( own.receive( 200 ) );
    a.close();
    b.close();
  }
}
