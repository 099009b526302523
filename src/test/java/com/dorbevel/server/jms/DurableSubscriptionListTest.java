package com.dorbevel.server.jms;

import com.dorbevel.net.SocketNetworkConnection;
import com.dorbevel.server.XMLApplicationServerConfig;

import java.io.File;
import java.net.InetAddress;
import java.net.Socket;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The list of durable subscriptions, asked for by a client over the JMS server's socket.
 */
public class DurableSubscriptionListTest
  extends JMSServerFixture
{
  @Test
  public void durableSubscriptionWithSelectorCrossesTheWire()
    throws Exception
  {
    // a server without users, so that the client may ask for the administrative list
    int port = server.getSocket().getLocalPort();
    server.close();
    XMLApplicationServerConfig serverConfig = new XMLApplicationServerConfig( new File( dir, "server.xml" ).toURI().toURL() );
    XMLJMSServerConfig config = new XMLJMSServerConfig( serverConfig );
    config.init( new File( dir, "jms.xml" ).toURI().toURL() );
    server = new JMSServer( config, null );

    JMSRemoteServer remote = new JMSRemoteServer( new SocketNetworkConnection( new Socket( InetAddress.getLoopbackAddress(), port ) ), USER, PASSWORD );
    try
    {
      remote.registerConnection( "client-1", "conn-1", USER );
      remote.createConsumer( "Demo Topic", "orders", "kind = 'order'", false );
      List durables = remote.getDurables();
      assertEquals( 1, durables.size() );
      assertEquals( "kind = 'order'", ( (ConsumerInfo) durables.get( 0 ) ).getSelector().getSelectorString() );
    }
    finally
    {
      remote.closeConnection();
    }
  }
}
