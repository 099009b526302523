/*
 * Starts one application server for the whole class from server.xml, rmi.xml, jms.xml and a copy
 * of config/principals.xml written into a temporary home. It then drives the server's JMS server
 * from clients that run inside the server's default application and from separate JVMs started
 * with this JVM's class path. All tests share the static server, home, rmiPort and snapshot of
 * system properties. stopServer undoes them in order: it destroys the server, drops system
 * properties added since the snapshot and deletes home. The restart test replaces server through
 * start(), so stopServer destroys whichever instance is current.
 */
package com.dorbevel.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorbevel.server.jms.CMTConnectionFactory;
import com.dorbevel.server.jms.RemoteClient;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.jms.InvalidSelectorException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.InitialContext;
import javax.transaction.UserTransaction;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The JMS server of a server started from server.xml with rmi.xml, jms.xml and principals.xml on
 * free loopback ports: clients in the server's default application and in other JVMs (through
 * RMI JNDI) find its factories and destinations at the locations of jms.xml.
 */
public class ServerJMSTest
{
  /**
   * Must name a user of the copied principals.xml; the same pair serves the connections, the
   * remote client and the admin console.
   */
  private static final String USER = "admin";
  private static final String PASSWORD = "welcome";

  /**
   * Assigned by start(), which the restart test calls a second time, so it refers to the instance
   * launched last.
   */
  private static ApplicationServer server;
  private static File home;
  /**
   * Copy of the system properties taken before the server starts; stopServer removes every key
   * absent from it and leaves keys it already held untouched.
   */
  private static Properties properties;
  private static int rmiPort;

  @BeforeClass
  public static void startServer()
    throws Exception
  {
    // Cloned before any server code runs, so the snapshot holds only what the JVM had at that
    // point.
    properties = (Properties) System.getProperties().clone();
    rmiPort = InDefaultApplication.freePort();
    home = Files.createTempDirectory( "jms" ).toFile();
    // The three paths are relative ("./"), and the files they name are written into the same home
    // directory below.
    InDefaultApplication.write( new File( home, "server.xml" ), "<application-server><rmi-config path=\"./rmi.xml\" /><jms-config path=\"./jms.xml\" />"
      + "<principals path=\"./principals.xml\" /><global-application name=\"default\" /></application-server>" );
    InDefaultApplication.write( new File( home, "rmi.xml" ), "<rmi-server host=\"127.0.0.1\" port=\"" + rmiPort + "\" />" );
    // the shipped users: admin and the anonymous user
    Files.copy( new File( "config/principals.xml" ).toPath(), new File( home, "principals.xml" ).toPath() );
    // Only Demo Queue has a persistence-file, which is what lets its message outlive the restart.
    // The JMS port is a second free port that no test keeps, because clients find factories and
    // destinations through JNDI at these locations.
    InDefaultApplication.write( new File( home, "jms.xml" ), "<jms-server host=\"127.0.0.1\" port=\"" + InDefaultApplication.freePort() + "\">"
      + "<queue name=\"Demo Queue\" location=\"jms/demoQueue\" persistence-file=\"persistence/demoQueue.persistence\" />"
      + "<queue name=\"Wire Queue\" location=\"jms/wireQueue\" /><queue name=\"CMT Queue\" location=\"jms/cmtQueue\" />"
      + "<topic name=\"Demo Topic\" location=\"jms/demoTopic\" />"
      + "<queue-connection-factory location=\"jms/QueueConnectionFactory\" /><topic-connection-factory location=\"jms/TopicConnectionFactory\" />"
      + "<xa-queue-connection-factory location=\"jms/xaQueueConnectionFactory\" /></jms-server>" );
    // Kept apart from startServer so the restart test can launch a new server on the same home and
    // its rewritten jms.xml.
    start();
  }

  private static void start()
    throws Exception
  {
    server = OC4JServer.launchOC4JCommandline( new String[] { "-config", new File( home, "server.xml" ).getPath(), "-verbosity", "0" } );
  }

  @AfterClass
  public static void stopServer()
  {
    try
    {
      // Null when the launch in startServer threw, in which case only the cleanup in finally runs.
      if ( server != null )
        server.destroy( "test" );
    }
    finally
    {
      // Walks a copy of the key set, because removing entries from System.getProperties() while
      // iterating its live key set would make the iterator fail.
      for ( Iterator i = new ArrayList( System.getProperties().keySet() ).iterator(); i.hasNext(); )
      {
        Object key = i.next();
        if ( !properties.containsKey( key ) )
          System.getProperties().remove( key );
      }
      InDefaultApplication.delete( home );
    }
  }

  /**
   * Runs the main class in a JVM of its own with the arguments and returns the lines it printed.
   */
  private static List runJava( String mainClass, String[] args )
    throws Exception
  {
    // One output file serves every run; redirecting to it truncates it, so the returned lines are
    // only those of this run.
    File output = new File( home, "client.out" );
    List command = new ArrayList();
    // The child uses this JVM's java binary and class path, so it can load the client classes from
    // the test class path.
    command.add( new File( System.getProperty( "java.home" ), "bin/java" ).getPath() );
    command.add( "-cp" );
    command.add( System.getProperty( "java.class.path" ) );
    command.add( mainClass );
    for ( int i = 0; i < args.length; i++ )
      command.add( args[i] );

    // Standard error is merged into the file, so a client's stack trace becomes part of the
    // returned lines and makes an exact comparison fail visibly.
    Process process = new ProcessBuilder( command ).redirectErrorStream( true ).redirectOutput( output ).start();
    // After 40 seconds the child is killed, and whatever it wrote by then is still returned,
    // inside the tests' own timeouts.
    if ( !process.waitFor( 40, TimeUnit.SECONDS ) )
      process.destroyForcibly().waitFor();
    return Files.readAllLines( output.toPath() );
  }

  private static List console( String[] jmsArgs )
    throws Exception
  {
    String[] args = new String[4 + jmsArgs.length];
    args[0] = "ormi://127.0.0.1:" + rmiPort;
    args[1] = USER;
    args[2] = PASSWORD;
    args[3] = "-jms";
    System.arraycopy( jmsArgs, 0, args, 4, jmsArgs.length );
    return runJava( "com.dorbevel.client.orion.Oc4jAdminConsole", args );
  }

  private static QueueConnection queueConnection( String location )
    throws Exception
  {
    // Started here because JMS delivers nothing to receivers of a stopped connection; sending
    // works either way.
    QueueConnection connection = ( (QueueConnectionFactory) new InitialContext().lookup( location ) ).createQueueConnection( USER, PASSWORD );
    connection.start();
    return connection;
  }

  /**
   * Work done on a session, declared so that lambdas may throw checked exceptions.
   */
  interface SessionWork
  {
    Object run( QueueSession session )
      throws Exception;
  }

  /**
   * Runs the work in the server's default application with a session of a connection of
   * jms/QueueConnectionFactory, closed afterwards.
   */
  private static Object inServer( SessionWork work )
    throws Exception
  {
    return InDefaultApplication.run( server, () ->
    {
      // Closing the connection in finally also closes the session handed to the work and every
      // sender and receiver made on it.
      QueueConnection connection = queueConnection( "jms/QueueConnectionFactory" );
      try
      {
        // Non-transacted with automatic acknowledgement, so each send is delivered at once and a
        // received message counts as consumed when receive returns.
        return work.run( connection.createQueueSession( false, Session.AUTO_ACKNOWLEDGE ) );
      }
      finally
      {
        connection.close();
      }
    } );
  }

  private static void send( QueueSession session, String location, String text, String kind )
    throws Exception
  {
    TextMessage message = session.createTextMessage( text );
    // With a null kind the message carries no kind property at all.
    if ( kind != null )
      message.setStringProperty( "kind", kind );
    session.createSender( (Queue) new InitialContext().lookup( location ) ).send( message );
  }

  private static String receive( QueueSession session, String location, long timeout )
    throws Exception
  {
    // Closed before returning, so this receiver cannot go on taking messages that a later receive
    // on the same queue expects.
    QueueReceiver receiver = session.createReceiver( (Queue) new InitialContext().lookup( location ) );
    try
    {
      Message message = receiver.receive( timeout );
      // A timeout yields null, which callers concatenate into the string "null" and compare as
      // such.
      return message == null ? null : ( (TextMessage) message ).getText();
    }
    finally
    {
      receiver.close();
    }
  }

  @Test( timeout = 60000 )
  public void aClientInTheServerAndOneInAnotherJVMSendAndReceiveThroughJNDI()
    throws Exception
  {
    inServer( session ->
    {
      // The first message is marked kind = skip and the second has no kind. The expected output
      // below requires the client in the other JVM to report that an invalid selector was refused
      // and to receive only the second message.
      send( session, "jms/wireQueue", "not for the other JVM", "skip" );
      send( session, "jms/wireQueue", "over the wire", null );
      return null;
    } );

    List output = runJava( RemoteClient.class.getName(), new String[] { "ormi://127.0.0.1:" + rmiPort + "/default", "jms/wireQueue", USER, PASSWORD } );
    assertEquals( "[invalid selector refused, received: over the wire]", output.toString() );

    // The queue must then still hold the skipped message, sent first, followed by an upper-cased
    // "OVER THE WIRE", so the two receives return them in that order.
    assertEquals( "not for the other JVM, OVER THE WIRE", inServer( session -> receive( session, "jms/wireQueue", 5000 ) + ", " + receive( session, "jms/wireQueue", 5000 ) ) );
  }

  @Test( timeout = 60000 )
  public void codeOfTheDefaultApplicationConnectsWithoutCredentialsAsTheAnonymousUser()
    throws Exception
  {
    Object received = InDefaultApplication.run( server, () ->
    {
      // createQueueConnection without arguments passes no user; inside the default application
      // this must connect as the anonymous user of principals.xml.
      QueueConnection connection = ( (QueueConnectionFactory) new InitialContext().lookup( "jms/QueueConnectionFactory" ) ).createQueueConnection();
      try
      {
        connection.start();
        QueueSession session = connection.createQueueSession( false, Session.AUTO_ACKNOWLEDGE );
        send( session, "jms/wireQueue", "anonymous", null );
        return receive( session, "jms/wireQueue", 5000 );
      }
      finally
      {
        connection.close();
      }
    } );
    assertEquals( "anonymous", received );
  }

  /**
   * Subscribers of a topic, each with a selector of one construct, and the numbers of the four
   * published messages each must receive.
   */
  private static final String[][] SELECTIONS = {
    { "JMSPriority > 6", "[1]" },
    { "JMSType = 'order' AND n <> 2", "[1, 3]" },
    { "qty * price + 1 > 100", "[2, 3]" },
    { "qty BETWEEN 2 AND 5", "[2, 3]" },
    { "color NOT IN ('red', 'blue')", "[4]" },
    { "code LIKE 'A\\_%' ESCAPE '\\'", "[1, 3]" },
    { "color IS NULL", "[3]" },
    { "NOT (color = 'red')", "[2, 4]" },
    { "color = 'red' OR qty > 4", "[1, 3, 4]" },
    { "price / 2 = 20.0 OR code IS NOT NULL AND -qty < -6", "[2]" },
  };

  /**
   * A message sets only the properties it is given, so a selector that reads a missing one is
   * unknown and does not select. For "qty * price + 1 > 100", message 1 gives 1 * 10 + 1 = 11,
   * message 2 gives 3 * 40 + 1 = 121 and message 3 gives 151. Message 4 has no price, so the
   * expected numbers are [2, 3].
   */
  @Test( timeout = 60000 )
  public void subscribersReceiveOnlyWhatTheirSelectorsSelect()
    throws Exception
  {
    Object received = InDefaultApplication.run( server, () ->
    {
      TopicConnection connection = ( (TopicConnectionFactory) new InitialContext().lookup( "jms/TopicConnectionFactory" ) ).createTopicConnection( USER, PASSWORD );
      try
      {
        connection.start();
        TopicSession session = connection.createTopicSession( false, Session.AUTO_ACKNOWLEDGE );
        Topic topic = (Topic) new InitialContext().lookup( "jms/demoTopic" );
        try
        {
          // "color = " lacks its right operand, so creating the subscriber must throw
          // InvalidSelectorException. The fail() inside the try throws an AssertionError, which
          // the catch does not take.
          session.createSubscriber( topic, "color = ", false );
          fail( "an invalid selector was taken" );
        }
        catch ( InvalidSelectorException expected )
        {
        }

        // All subscribers exist before the first publish, because a non-durable topic subscriber
        // only gets messages published while it is open.
        TopicSubscriber[] subscribers = new TopicSubscriber[SELECTIONS.length];
        for ( int i = 0; i < SELECTIONS.length; i++ )
          subscribers[i] = session.createSubscriber( topic, SELECTIONS[i][0], false );

        MessageProducer publisher = session.createPublisher( topic );
        //  n  color    qty  price  code   priority  type
        publish( session, publisher, 1, "red", 1, 10.0, "A_1", 9, "order" );
        // The code AB1 has no literal underscore after A, so the LIKE selector with its escaped _
        // takes only A_1 and A_2, which are messages 1 and 3.
        publish( session, publisher, 2, "blue", 3, 40.0, "AB1", 4, "order" );
        // Message 3 has no color, so "color NOT IN ('red', 'blue')" and "NOT (color = 'red')" are
        // both unknown for it and skip it, while "color IS NULL" takes only it.
        publish( session, publisher, 3, null, 5, 30.0, "A_2", 4, "order" );
        // Message 4 has no price, code or type. In "price / 2 = 20.0 OR code IS NOT NULL AND -qty
        // < -6", AND binds first and gives false for it, and the unknown price comparison leaves
        // the whole expression unknown. So only message 2 (40 / 2 = 20) is selected.
        publish( session, publisher, 4, "green", 7, null, null, 4, null );

        List results = new ArrayList();
        for ( int i = 0; i < subscribers.length; i++ )
        {
          List numbers = new ArrayList();
          // The first receive waits up to a second and later ones 200 ms, and the loop stops at
          // the first timeout; each subscriber holds its messages while the earlier ones are
          // drained.
          for ( Message message; ( message = subscribers[i].receive( numbers.isEmpty() ? 1000 : 200 ) ) != null; )
            numbers.add( Integer.valueOf( message.getIntProperty( "n" ) ) );
          // Each selector is paired with its numbers, so a failing comparison shows which selector
          // went wrong.
          results.add( SELECTIONS[i][0] + " -> " + numbers );
        }
        return results;
      }
      finally
      {
        connection.close();
      }
    } );

    List expected = new ArrayList();
    for ( int i = 0; i < SELECTIONS.length; i++ )
      expected.add( SELECTIONS[i][0] + " -> " + SELECTIONS[i][1] );
    assertEquals( expected, received );
  }

  private static void publish( Session session, MessageProducer publisher, int n, String color, int qty, Double price, String code, int priority, String type )
    throws Exception
  {
    TextMessage message = session.createTextMessage( "message " + n );
    // qty is always set as an int and price as a double, so selectors such as qty * price mix
    // integer and floating arithmetic.
    message.setIntProperty( "n", n );
    if ( color != null )
      message.setStringProperty( "color", color );
    message.setIntProperty( "qty", qty );
    if ( price != null )
      message.setDoubleProperty( "price", price.doubleValue() );
    if ( code != null )
      message.setStringProperty( "code", code );
    if ( type != null )
      message.setJMSType( type );
    // Non-persistent, with the given priority and a time to live of 0, which in JMS means no
    // expiry. The priority is what "JMSPriority > 6" tests, and only message 1 has 9.
    publisher.send( message, javax.jms.DeliveryMode.NON_PERSISTENT, priority, 0 );
  }

  @Test( timeout = 60000 )
  public void aCMTSessionDeliversWhenTheUserTransactionCommits()
    throws Exception
  {
    Object result = InDefaultApplication.run( server, () ->
    {
      UserTransaction transaction = (UserTransaction) new InitialContext().lookup( "java:comp/UserTransaction" );
      // The CMT connection comes from the XA factory wrapped in CMTConnectionFactory; plain is an
      // ordinary connection used only to observe what the queue holds.
      QueueConnection cmt = new CMTConnectionFactory( new InitialContext().lookup( "jms/xaQueueConnectionFactory" ) ).createQueueConnection( USER, PASSWORD );
      QueueConnection plain = queueConnection( "jms/QueueConnectionFactory" );
      try
      {
        QueueSession cmtSession = cmt.createQueueSession( true, Session.AUTO_ACKNOWLEDGE );
        QueueSession session = plain.createQueueSession( false, Session.AUTO_ACKNOWLEDGE );

        transaction.begin();
        send( cmtSession, "jms/cmtQueue", "committed", null );
        // The plain session must not see a message sent inside the open transaction; the 300 ms
        // wait is short because this receive is expected to time out.
        String beforeCommit = receive( session, "jms/cmtQueue", 300 );
        transaction.commit();
        String afterCommit = receive( session, "jms/cmtQueue", 5000 );

        transaction.begin();
        send( cmtSession, "jms/cmtQueue", "rolled back", null );
        // After rollback nothing may reach the queue, so the last receive must again return null,
        // giving "null, committed, null".
        transaction.rollback();
        return beforeCommit + ", " + afterCommit + ", " + receive( session, "jms/cmtQueue", 300 );
      }
      finally
      {
        cmt.close();
        plain.close();
      }
    } );
    assertEquals( "null, committed, null", result );
  }

  @Test( timeout = 60000 )
  public void aCMTSessionsGenericProducerSendsOnlyWhenTheUserTransactionCommits()
    throws Exception
  {
    Object result = InDefaultApplication.run( server, () ->
    {
      UserTransaction transaction = (UserTransaction) new InitialContext().lookup( "java:comp/UserTransaction" );
      QueueConnection cmt = new CMTConnectionFactory( new InitialContext().lookup( "jms/xaQueueConnectionFactory" ) ).createQueueConnection( USER, PASSWORD );
      QueueConnection plain = queueConnection( "jms/QueueConnectionFactory" );
      try
      {
        QueueSession cmtSession = cmt.createQueueSession( true, Session.AUTO_ACKNOWLEDGE );
        // The producer is created before any transaction begins and then used in two of them; the
        // rolled-back send must vanish and the committed one must arrive.
        MessageProducer producer = cmtSession.createProducer( (Queue) new InitialContext().lookup( "jms/cmtQueue" ) );
        transaction.begin();
        producer.send( cmtSession.createTextMessage( "rolled back" ) );
        transaction.rollback();
        transaction.begin();
        producer.send( cmtSession.createTextMessage( "committed" ) );
        transaction.commit();

        // Opened only after both transactions ended, so it sees just their net effect: one
        // message, then a timeout.
        QueueSession session = plain.createQueueSession( false, Session.AUTO_ACKNOWLEDGE );
        return receive( session, "jms/cmtQueue", 5000 ) + ", " + receive( session, "jms/cmtQueue", 300 );
      }
      finally
      {
        cmt.close();
        plain.close();
      }
    } );
    assertEquals( "committed, null", result );
  }

  /**
   * Double the usual timeout, as the test runs two console JVMs of up to 40 seconds each and
   * restarts the server.
   */
  @Test( timeout = 120000 )
  public void aPersistentMessageAndTheConsolesChangesOutliveARestart()
    throws Exception
  {
    inServer( session ->
    {
      // Sent with the sender's default delivery mode, which in JMS is persistent, to the one queue
      // with a persistence file.
      send( session, "jms/demoQueue", "kept", null );
      return null;
    } );

    File jmsXml = new File( home, "jms.xml" );
    assertEquals( "[OC4J JMS destination successfully created.]", console( new String[] { "-addDestination", "queue", "Order Queue", "jms/orderQueue" } ).toString() );
    String list = String.join( "\n", console( new String[] { "-list" } ) );
    assertTrue( list, list.indexOf( "name=\"Order Queue\"" ) > 0 && list.indexOf( "location=\"jms/demoQueue\"" ) > 0 );
    // The console's addition must so far exist only in the running server, so jms.xml, read as
    // UTF-8, must not mention it yet.
    assertFalse( "written before -sync", new String( Files.readAllBytes( jmsXml.toPath() ), "UTF-8" ).contains( "Order Queue" ) );
    assertEquals( "[OC4J JMS configuration successfully written.]", console( new String[] { "-sync" } ).toString() );
    // After -sync jms.xml names the new queue, which is how the restarted server learns of it.
    assertTrue( new String( Files.readAllBytes( jmsXml.toPath() ), "UTF-8" ).contains( "location=\"jms/orderQueue\"" ) );

    // The new server reads the same home, so it loads the rewritten jms.xml and Demo Queue's
    // persistence file.
    server.destroy( "restart" );
    start();

    Object received = inServer( session ->
    {
      send( session, "jms/orderQueue", "ordered", null );
      // "kept" shows the persisted message was reloaded, and "ordered" shows that the synced queue
      // exists and delivers.
      return receive( session, "jms/demoQueue", 5000 ) + ", " + receive( session, "jms/orderQueue", 5000 );
    } );
    assertEquals( "kept, ordered", received );
  }
}
