/*
 * Tests clients that reach the JMS server through its listening socket rather than in-process: a
 * second JVM given a serialized connection factory, a JMSRemoteServer logging in directly, and a
 * socket whose output was shut before the login. The port always comes from the fixture server's
 * own socket.
 */
package com.dorbevel.server.jms;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.List;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;

import com.dorbevel.net.SocketNetworkConnection;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Clients of the JMS server that reach it over its socket.
 */
public class JMSRemoteTest
  extends JMSServerFixture
{
  @Test
  public void clientInAnotherJVMSendsAndReceives()
    throws Exception
  {
    // The factory is serialized into the test folder so the child process can read it back and
    // reach the server over the network with it.
    File factoryFile = new File( dir, "factory.ser" );
    ObjectOutputStream out = new ObjectOutputStream( new FileOutputStream( factoryFile ) );
    out.writeObject( server.lookup( "jms/QueueConnectionFactory" ) );
    out.close();

    QueueConnection conn = ( (QueueConnectionFactory) server.lookup( "jms/QueueConnectionFactory" ) ).createQueueConnection( USER, PASSWORD );
    try
    {
      conn.start();
      QueueSession session = conn.createQueueSession( false, Session.AUTO_ACKNOWLEDGE );
      Queue queue = (Queue) server.lookup( "jms/demoQueue" );
      session.createSender( queue ).send( session.createTextMessage( "over the wire" ) );

      // The child runs RemoteClient with this JVM's java and class path, given the factory file
      // and the queue name; its error stream is merged so any failure text lands in the assertion
      // messages.
      Process client = new ProcessBuilder( new File( System.getProperty( "java.home" ), "bin/java" ).getPath(), "-cp", System.getProperty( "java.class.path" ), RemoteClient.class.getName(), factoryFile.getPath(), "Demo Queue" ).redirectErrorStream( true ).start();
      BufferedReader in = new BufferedReader( new InputStreamReader( client.getInputStream() ) );
      StringBuffer output = new StringBuffer();
      // All output is read before waitFor, so the child cannot stall on a full output pipe.
      for ( String line; ( line = in.readLine() ) != null; )
        output.append( line ).append( '\n' );
      assertEquals( output.toString(), 0, client.waitFor() );
      assertTrue( output.toString(), output.toString().indexOf( "received: over the wire" ) >= 0 );

      // The test expects the child to have put an upper-cased copy of the text back on the same
      // queue.
      assertEquals( "OVER THE WIRE", ( (TextMessage) session.createReceiver( queue ).receive( 5000 ) ).getText() );
    }
    finally
    {
      conn.close();
    }
  }

  @Test
  public void remoteServerRefusesBadLoginAndReportsBrokerErrors()
    throws Exception
  {
    int port = server.getSocket().getLocalPort();
    try
    {
      // A wrong password must make the constructor throw a JMSException, not return a server.
      new JMSRemoteServer( new SocketNetworkConnection( new Socket( InetAddress.getLoopbackAddress(), port ) ), USER, "wrong" );
      fail( "logged in with a wrong password" );
    }
    catch ( JMSException expected )
    {
    }

    JMSRemoteServer remote = new JMSRemoteServer( new SocketNetworkConnection( new Socket( InetAddress.getLoopbackAddress(), port ) ), USER, PASSWORD );
    try
    {
      remote.registerConnection( "c", "conn-1", USER );
      // ping gives null on a working, registered connection.
      assertEquals( null, remote.ping() );
      List destinations = remote.getDestinations( true );
      // contains uses equals, so this relies on a new DorbevelQueue of the same name equalling the
      // one the server lists.
      assertTrue( destinations.contains( new DorbevelQueue( "Demo Queue" ) ) );
      try
      {
        // An unknown destination must raise InvalidDestinationException; the second ping then
        // shows the error left the connection usable.
        remote.createConsumer( "no such queue", "", "", false );
        fail( "consumer of an unknown destination" );
      }
      catch ( javax.jms.InvalidDestinationException expected )
      {
      }
      assertEquals( "the connection survives an error", null, remote.ping() );
    }
    finally
    {
      remote.closeConnection();
    }
  }

  @Test
  public void aRemoteServerThatCannotStartClosesItsSocket()
    throws Exception
  {
    Socket socket = new Socket( InetAddress.getLoopbackAddress(), server.getSocket().getLocalPort() );
    // its output stream cannot be had
    socket.shutdownOutput();
    try
    {
      new JMSRemoteServer( new SocketNetworkConnection( socket ), USER, PASSWORD );
      fail( "started without an output stream" );
    }
    catch ( JMSException expected )
    {
    }
    // The failed constructor is expected to have closed the socket it was given.
    assertTrue( socket.isClosed() );
  }
}
