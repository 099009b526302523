package com.dorbevel.server.cluster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assume.assumeNoException;

import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.XMLApplicationServerConfig;

import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.JMSException;
import javax.jms.Message;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Two cluster members in one JVM on an interface-local IPv6 multicast group (ff01::/16): the
 * kernel loops such datagrams back to the host's own sockets and never sends them on a network,
 * whatever interface the socket joined on.
 */
public class ClusterListenerTest
{
  private static final String GROUP = "ff01::4f43";
  private static final long WAIT = 10000;

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private ClusterListener a;
  private ClusterListener b;

  /**
   * Records the text of the messages the listener routes to it.
   */
  static class Recorder
    implements ClusteredService
  {
    ClusteredServiceContext context;
    BlockingQueue received = new LinkedBlockingQueue();

    public String getName()
    {
      return "recorder";
    }

    public void setContext( ClusteredServiceContext context )
    {
      this.context = context;
    }

    public void receive( Message message )
    {
      try
      {
        received.add( message.getStringProperty( "text" ) );
      }
      catch ( JMSException e )
      {
        received.add( e.toString() );
      }
    }

    void send( String text )
      throws JMSException
    {
      Message m = context.getSession().createMessage();
      m.setStringProperty( "text", text );
      context.send( m, getName() );
    }
  }

  /**
   * A server whose server.xml names an rmi.xml with the given host and port, which its
   * identification announces.
   */
  private ApplicationServer server( String name, int rmiPort )
    throws Exception
  {
    File dir = folder.newFolder( name );
    Files.write( new File( dir, "rmi.xml" ).toPath(), ( "<rmi-server host=\"127.0.0.1\" port=\"" + rmiPort + "\"/>" ).getBytes( StandardCharsets.UTF_8 ) );
    Files.write( new File( dir, "server.xml" ).toPath(), "<application-server><rmi-config path=\"rmi.xml\"/></application-server>".getBytes( StandardCharsets.UTF_8 ) );

    return new ApplicationServer( false, 1000, new XMLApplicationServerConfig( new File( dir, "server.xml" ).toURI().toURL() ) );
  }

  private static Thread start( ClusterListener listener )
  {
    Thread thread = new Thread( listener );
    thread.setDaemon( true );
    thread.start();
    return thread;
  }

  private static void awaitPeers( ClusterListener listener, int count )
    throws InterruptedException
  {
    long end = System.currentTimeMillis() + WAIT;
    while ( listener.getKnownPeers().length != count && System.currentTimeMillis() < end )
      Thread.sleep( 10 );
    assertEquals( count, listener.getKnownPeers().length );
  }

  @After
  public void tearDown()
  {
    if ( a != null )
      a.shutdown();
    if ( b != null )
      b.shutdown();
    ApplicationServer.instance = null;
  }

  @Test
  public void membersSeeEachOtherAndTheServiceMessagesOfTheOthersOnly()
    throws Exception
  {
    InetAddress group = InetAddress.getByName( GROUP );
    DatagramSocket probe = new DatagramSocket( 0 );
    int port = probe.getLocalPort();
    probe.close();

    try
    {
      a = new ClusterListener( server( "a", 23901 ), group, port, 1 );
    }
    catch ( IOException e )
    {
      assumeNoException( "No IPv6 interface-local multicast here", e );
    }
    b = new ClusterListener( server( "b", 23902 ), group, port, 2 );

    Recorder recorderA = new Recorder();
    Recorder recorderB = new Recorder();
    a.addService( recorderA );
    b.addService( recorderB );

    // each announces itself on start and asks for feedback, which the other answers
    Thread threadA = start( a );
    Thread threadB = start( b );
    awaitPeers( a, 1 );
    awaitPeers( b, 1 );

    recorderA.send( "ping" );
    assertEquals( "ping", recorderB.received.poll( WAIT, TimeUnit.MILLISECONDS ) );
    recorderB.send( "pong" );
    assertEquals( "pong", recorderA.received.poll( WAIT, TimeUnit.MILLISECONDS ) );

    // a's own ping and announcement reached a's socket before b's pong: noLocal dropped them
    assertNull( recorderA.received.poll() );
    assertNull( recorderB.received.poll() );
    ServerIdentification[] peersOfA = a.getKnownPeers();
    assertEquals( 1, peersOfA.length );
    assertEquals( "127.0.0.1", peersOfA[0].getAddress() );
    assertEquals( 23902, peersOfA[0].getPort() );
    ServerIdentification[] peersOfB = b.getKnownPeers();
    assertEquals( 1, peersOfB.length );
    assertEquals( 23901, peersOfB[0].getPort() );

    // a datagram whose message holds a class no cluster message is made of is skipped
    Message other = recorderA.context.getSession().createMessage();
    other.setObjectProperty( "text", new Date( 0 ) );
    recorderA.context.send( other, recorderA.getName() );
    recorderA.send( "after" );
    assertEquals( "after", recorderB.received.poll( WAIT, TimeUnit.MILLISECONDS ) );

    // leaving announces it, and closing ends the listener's thread
    a.destroy();
    awaitPeers( b, 0 );
    threadA.join( WAIT );
    assertFalse( threadA.isAlive() );

    b.destroy();
    threadB.join( WAIT );
    assertFalse( threadB.isAlive() );
  }
}
