/*
 * Runs a queue client against the JMS server that JMSServerFixture starts, logging in with the
 * fixture's user and password. Before each test, connect opens and starts a fresh queue connection
 * and looks up jms/demoQueue; after each test, disconnect closes that connection. Most tests
 * create their sessions on this shared connection. The XA test instead opens its own connection to
 * the server's socket port. The bodies test round-trips messages through their byte form without
 * the server, and the administration test writes jms.xml into the fixture's directory.
 */
package com.dorbevel.server.jms;

import com.dorbevel.server.jms.administration.DefaultJMSServerAdministrator;

import java.io.File;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.jms.BytesMessage;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;
import javax.jms.XAQueueConnection;
import javax.jms.XAQueueSession;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Listeners, acknowledgement, XA sessions, browsers, message bodies and the administration of a
 * JMS server.
 */
public class JMSSessionTest
  extends JMSServerFixture
{
  /**
   * Created anew for every test by connect and closed by disconnect, so sessions never carry over
   * between tests.
   */
  private QueueConnection conn;
  private Queue queue;

  @Before
  public void connect()
    throws Exception
  {
    conn = ( (QueueConnectionFactory) server.lookup( "jms/QueueConnectionFactory" ) ).createQueueConnection( USER, PASSWORD );
    // Under JMS, a connection delivers nothing until start is called, so without this every
    // receive below would time out and no listener would run.
    conn.start();
    queue = (Queue) server.lookup( "jms/demoQueue" );
  }

  @After
  public void disconnect()
    throws Exception
  {
    // Closing a JMS connection also closes every session, receiver and listener created on it,
    // which is why the tests don't close them one by one.
    conn.close();
  }

  @Test
  public void failingListenerGetsRedeliveriesThenTheMessageIsSetAside()
    throws Exception
  {
    // Sending uses its own session because JMS forbids synchronous calls on a session that has a
    // message listener; the listener gets listenSession instead.
    QueueSession session = conn.createQueueSession( false, Session.AUTO_ACKNOWLEDGE );
    session.createSender( queue ).send( session.createTextMessage( "poison" ) );

    // A one-element array lets the anonymous listener change the count, and it is guarded because
    // onMessage runs on a delivery thread rather than on the test thread.
    final int[] deliveries = new int[1];
    QueueSession listenSession = conn.createQueueSession( false, Session.AUTO_ACKNOWLEDGE );
    QueueReceiver receiver = listenSession.createReceiver( queue );
    receiver.setMessageListener( new MessageListener()
    {
      public void onMessage( Message msg )
      {
        synchronized ( deliveries )
        {
          deliveries[0]++;
        }
        // Throwing from onMessage under AUTO_ACKNOWLEDGE leaves the message unacknowledged, so the
        // server keeps delivering it again until it moves it to the exception queue.
        throw new RuntimeException( "cannot handle the message" );
      }
    } );

    QueueReceiver exceptions = session.createReceiver( session.createQueue( JMSServer.EXCEPTION_QUEUE ) );
    // The message reaching the exception queue, within ten seconds, is the signal that the
    // redeliveries are over. Until then the count is still rising.
    TextMessage aside = (TextMessage) exceptions.receive( 10000 );
    assertEquals( "poison", aside.getText() );
    receiver.close();
    synchronized ( deliveries )
    {
      // The listener ran exactly as many times as the listener-attempts knob says; with a knob of
      // 3, onMessage is called three times and then the message is set aside.
      assertEquals( ( (Integer) Knobs.getKnob( "oc4j.jms.listenerAttempts" ) ).intValue(), deliveries[0] );
    }
    // Setting a message aside moves it, so nothing is left on the original queue.
    assertNull( session.createReceiver( queue ).receiveNoWait() );
  }

  @Test
  public void clientAcknowledgeRecoverRedeliversUnacknowledged()
    throws Exception
  {
    QueueSession session = conn.createQueueSession( false, Session.CLIENT_ACKNOWLEDGE );
    session.createSender( queue ).send( session.createTextMessage( "ack me" ) );
    QueueReceiver receiver = session.createReceiver( queue );

    // In CLIENT_ACKNOWLEDGE mode this first delivery is not flagged as redelivered, and it stays
    // unacknowledged because acknowledge is not called.
    assertFalse( receiver.receive( 5000 ).getJMSRedelivered() );
    // recover restarts delivery from the oldest unacknowledged message, so the same message comes
    // back with JMSRedelivered set.
    session.recover();
    Message again = receiver.receive( 5000 );
    assertTrue( again.getJMSRedelivered() );
    // In CLIENT_ACKNOWLEDGE mode, acknowledging one message acknowledges every message the session
    // has consumed. The following recover therefore has nothing to redeliver, and the 300 ms
    // receive returns null.
    again.acknowledge();
    session.recover();
    assertNull( receiver.receive( 300 ) );
  }

  @Test
  public void xaSessionWorkAppearsWhenTheResourceCommits()
    throws Exception
  {
    // The XA connection factory is built directly for localhost and the fixture server's port, not
    // looked up by name.
    XAQueueConnection xaConn = JMSUtils.createXAQueueConnectionFactory( InetAddress.getByName( "localhost" ), server.getSocket().getLocalPort(), USER, PASSWORD ).createXAQueueConnection();
    try
    {
      XAQueueSession xaSession = xaConn.createXAQueueSession();
      XAResource resource = xaSession.getXAResource();
      Xid xid = new TestXid( 7 );
      // The send between start and end belongs to the branch xid, so it stays hidden from other
      // sessions until the branch commits.
      resource.start( xid, XAResource.TMNOFLAGS );
      xaSession.getQueueSession().createSender( queue ).send( xaSession.createTextMessage( "global" ) );
      resource.end( xid, XAResource.TMSUCCESS );

      QueueReceiver receiver = conn.createQueueSession( false, Session.AUTO_ACKNOWLEDGE ).createReceiver( queue );
      // Before prepare and commit, an ordinary receiver sees nothing; waiting 300 ms and getting
      // null shows the send is still held back.
      assertNull( receiver.receive( 300 ) );
      assertEquals( XAResource.XA_OK, resource.prepare( xid ) );
      // Passing false means a two-phase commit, which follows the successful prepare just above.
      resource.commit( xid, false );
      assertEquals( "global", ( (TextMessage) receiver.receive( 5000 ) ).getText() );
    }
    finally
    {
      xaConn.close();
    }
  }

  @Test
  public void browserSeesMessagesWithoutTakingThem()
    throws Exception
  {
    QueueSession session = conn.createQueueSession( false, Session.AUTO_ACKNOWLEDGE );
    session.createSender( queue ).send( session.createTextMessage( "look" ) );
    session.createSender( queue ).send( session.createTextMessage( "only" ) );

    // The browser lists both messages in send order without consuming them, so the receiver
    // afterwards still gets "look" first.
    Enumeration e = session.createBrowser( queue ).getEnumeration();
    assertEquals( "look", ( (TextMessage) e.nextElement() ).getText() );
    assertEquals( "only", ( (TextMessage) e.nextElement() ).getText() );
    assertFalse( e.hasMoreElements() );
    assertEquals( "look", ( (TextMessage) session.createReceiver( queue ).receive( 5000 ) ).getText() );
  }

  @Test
  public void bodiesSurviveTheByteForm()
    throws Exception
  {
    QueueSession session = conn.createQueueSession( false, Session.AUTO_ACKNOWLEDGE );

    BytesMessage bytes = session.createBytesMessage();
    bytes.writeInt( 42 );
    bytes.writeUTF( "b" );
    bytes.setStringProperty( "p", "v" );
    // toBytes and toMessage round-trip the message through its byte form. reset then puts the copy
    // into read mode at the start of its body, so reading begins with the int 42.
    DorbevelBytesMessage bcopy = (DorbevelBytesMessage) DorbevelMessage.toMessage( ( (DorbevelMessage) bytes ).toBytes() );
    bcopy.reset();
    assertEquals( 42, bcopy.readInt() );
    assertEquals( "b", bcopy.readUTF() );
    assertEquals( "v", bcopy.getStringProperty( "p" ) );
    // After the int and the UTF string the body is used up, and readBytes signals the end with -1,
    // as the BytesMessage contract says.
    assertEquals( -1, bcopy.readBytes( new byte[4] ) );

    StreamMessage stream = session.createStreamMessage();
    stream.writeString( "12" );
    stream.writeBytes( new byte[] { 1, 2, 3 } );
    DorbevelStreamMessage scopy = (DorbevelStreamMessage) DorbevelMessage.toMessage( ( (DorbevelMessage) stream ).toBytes() );
    scopy.reset();
    // The string "12" reads back as the int 12 through StreamMessage's conversion of String
    // fields.
    assertEquals( 12, scopy.readInt() );
    byte[] buf = new byte[2];
    // The three-byte field is read into a two-byte buffer: the first call returns 2, the second
    // returns the 1 byte left, and the third returns -1 because the field is finished.
    assertEquals( 2, scopy.readBytes( buf ) );
    assertEquals( 1, scopy.readBytes( buf ) );
    assertEquals( -1, scopy.readBytes( buf ) );

    javax.jms.MapMessage map = session.createMapMessage();
    map.setLong( "l", 5 );
    map.setBytes( "raw", new byte[] { 9 } );
    javax.jms.MapMessage mcopy = (javax.jms.MapMessage) DorbevelMessage.toMessage( ( (DorbevelMessage) map ).toBytes() );
    // A long entry converts to its text when read with getString, so 5 reads as "5".
    assertEquals( "5", mcopy.getString( "l" ) );
    assertEquals( 9, mcopy.getBytes( "raw" )[0] );
  }

  @Test
  public void administrationAddsADestinationToJmsXml()
    throws Exception
  {
    DefaultJMSServerAdministrator admin = new DefaultJMSServerAdministrator( server );
    Map info = new HashMap();
    info.put( "name", "Orders" );
    info.put( "location", "jms/orders" );
    admin.addDestination( true, info );
    assertTrue( admin.list().indexOf( "jms/orders" ) >= 0 );

    // sync writes the administered destinations to jms.xml in the fixture's directory. The file
    // must keep the existing demo queue, add Orders, and must not contain the checked queue name.
    admin.sync();
    String written = new String( java.nio.file.Files.readAllBytes( new File( dir, "jms.xml" ).toPath() ) );
    assertTrue( written, written.indexOf( "name=\"Orders\"" ) >= 0 );
    assertTrue( written, written.indexOf( "location=\"jms/demoQueue\"" ) >= 0 );
    assertTrue( written, written.indexOf( "Oc4jJmsExceptionQueue" ) < 0 );
  }

  /**
   * Minimal Xid: format 1, a one-byte global id taken from the constructor, and a one-byte branch
   * qualifier that getBranchQualifier builds anew on every call.
   */
  private static final class TestXid
    implements Xid
  {
    private final byte[] m_gtrid;

    TestXid( int id )
    {
      m_gtrid = new byte[] { (byte) id };
    }

    public int getFormatId()
    {
      return 1;
    }

    public byte[] getGlobalTransactionId()
    {
      return m_gtrid;
    }

    public byte[] getBranchQualifier()
    {
      return new byte[] { 1 };
    }
  }
}
