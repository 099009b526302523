package com.dorbevel.server.jms;

import com.dorbevel.security.MemoryUserManager;
import com.dorbevel.server.XMLApplicationServerConfig;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;

/**
 * A JMS server for a test, on a free loopback port, from a jms.xml in a folder of its own with a
 * queue (with a persistence file), a topic and a queue and a topic connection factory; a user
 * USER with PASSWORD may log in.
 */
public abstract class JMSServerFixture
{
  static final String USER = "jmsuser";
  static final String PASSWORD = "jmspass";

  protected File dir;
  protected JMSServer server;

  @Before
  public void startServer()
    throws Exception
  {
    dir = File.createTempFile( "jmsJ", ".dir" );
    dir.delete();
    dir.mkdirs();
    ServerSocket socket = new ServerSocket( 0 );
    int port = socket.getLocalPort();
    socket.close();
    server = startServer( dir, port );
  }

  @After
  public void stopServer()
  {
    if ( server != null )
      server.close();
    delete( dir );
  }

  /**
   * Writes server.xml and jms.xml into dir (unless there) and starts their JMS server.
   */
  static JMSServer startServer( File dir, int port )
    throws Exception
  {
    File serverXml = new File( dir, "server.xml" );
    File jmsXml = new File( dir, "jms.xml" );
    if ( !jmsXml.exists() )
    {
      write( serverXml, "<?xml version=\"1.0\"?>\n<application-server />\n" );
      write( jmsXml, "<?xml version=\"1.0\"?>\n"
                     + "<jms-server host=\"localhost\" port=\"" + port + "\">\n"
                     + "  <queue name=\"Demo Queue\" location=\"jms/demoQueue\" persistence-file=\"demoQueue.persistence\">\n"
                     + "    <description>A queue</description>\n"
                     + "  </queue>\n"
                     + "  <topic name=\"Demo Topic\" location=\"jms/demoTopic\" persistence-file=\"demoTopic.persistence\" />\n"
                     + "  <queue-connection-factory location=\"jms/QueueConnectionFactory\" />\n"
                     + "  <topic-connection-factory location=\"jms/TopicConnectionFactory\" />\n"
                     + "</jms-server>\n" );
    }
    XMLApplicationServerConfig serverConfig = new XMLApplicationServerConfig( serverXml.toURI().toURL() );
    XMLJMSServerConfig config = new XMLJMSServerConfig( serverConfig );
    config.init( jmsXml.toURI().toURL() );

    MemoryUserManager users = new MemoryUserManager();
    users.createUser( USER, PASSWORD );
    return new JMSServer( config, users );
  }

  private static void write( File file, String text )
    throws IOException
  {
    Writer out = new FileWriter( file );
    out.write( text );
    out.close();
  }

  private static void delete( File file )
  {
    File[] files = file.listFiles();
    for ( int i = 0; files != null && i < files.length; i++ )
      delete( files[i] );
    file.delete();
  }
}
