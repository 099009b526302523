package com.dorbevel.server.ejb;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.List;

import javax.jms.Message;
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
import javax.naming.Context;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The message-driven bean Recorder of a deployed EAR (EntityApplication) listens on the queue its
 * server-specific descriptor names, with the message selector of its descriptor, in a transaction
 * of the container per message, and TopicRecorder on a topic; a client sends to them over the
 * wire. The last test undeploys the application.
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class MessageDrivenBeanTest
{
  @ClassRule
  public static final EntityApplication application = new EntityApplication();
  private static String table;
  private static QueueConnectionFactory factory;
  private static Queue queue;

  /**
   * The factory and the queue are looked up once, since the last test undeploys the application
   * whose naming context the client uses.
   */
  @BeforeClass
  public static void start()
    throws Exception
  {
    table = application.table( "ENT_MESSAGE" );
    Context context = application.remoteContext();
    factory = (QueueConnectionFactory) context.lookup( "jms/QueueConnectionFactory" );
    queue = (Queue) context.lookup( "jms/shopQueue" );
  }

  /**
   * Sends the texts to jms/shopQueue; a text "x:kind" gets the property kind.
   */
  private static void send( String[] texts )
    throws Exception
  {
    QueueConnection connection = connect();
    try
    {
      QueueSession session = connection.createQueueSession( false, Session.AUTO_ACKNOWLEDGE );
      for ( int i = 0; i < texts.length; i++ )
      {
        String[] parts = texts[i].split( ":" );
        TextMessage message = session.createTextMessage( parts[0] );
        if ( parts.length > 1 )
          message.setStringProperty( "kind", parts[1] );
        session.createSender( queue ).send( message );
      }
    }
    finally
    {
      connection.close();
    }
  }

  private static QueueConnection connect()
    throws Exception
  {
    QueueConnection connection = factory.createQueueConnection( EntityApplication.USER, EntityApplication.PASSWORD );
    connection.start();
    return connection;
  }

  /**
   * The text of the next message left in the queue (one the bean did not take), or null.
   */
  private static String receive()
    throws Exception
  {
    QueueConnection connection = connect();
    try
    {
      QueueSession session = connection.createQueueSession( false, Session.AUTO_ACKNOWLEDGE );
      QueueReceiver receiver = session.createReceiver( queue );
      Message message = receiver.receive( 2000 );
      return message == null ? null : ( (TextMessage) message ).getText();
    }
    finally
    {
      connection.close();
    }
  }

  /**
   * The rows the bean wrote, once count of them are there (or 20 seconds passed).
   */
  private static List recorded( int count )
    throws Exception
  {
    List rows = EntityApplication.rows( "select text, redelivered from " + table + " order by text, redelivered" );
    for ( long end = System.currentTimeMillis() + 20000; rows.size() < count && System.currentTimeMillis() < end; )
    {
      Thread.sleep( 100 );
      rows = EntityApplication.rows( "select text, redelivered from " + table + " order by text, redelivered" );
    }
    return rows;
  }

  /**
   * The home of the bean Recorder in the deployed application.
   */
  private static MessageDrivenHome recorder()
    throws Exception
  {
    EJBPackageDeployment deployment = (EJBPackageDeployment) application.server.getApplication( "ejbsamples", null )
      .getEJBContainer().getDeployedPackages().iterator().next();
    return deployment.getMessageDrivenHome( "Recorder" );
  }

  /**
   * A text message made by a client session.
   */
  private static Message message( String text )
    throws Exception
  {
    QueueConnection connection = connect();
    try
    {
      return connection.createQueueSession( false, Session.AUTO_ACKNOWLEDGE ).createTextMessage( text );
    }
    finally
    {
      connection.close();
    }
  }

  /**
   * A message handed to the home itself, without a server session, reaches the bean; with one
   * handler allowed, a second one waits for the first and then reaches it too.
   */
  @Test( timeout = 60000 )
  public void aMessageHandedToTheHomeReachesTheBean()
    throws Exception
  {
    EntityApplication.update( "delete from " + table );
    MessageDrivenHome home = recorder();
    int maxInstances = home.maxInstances;
    home.maxInstances = 1;
    try
    {
      home.onMessage( message( "direct1" ) );
      home.onMessage( message( "direct2" ) );

      assertEquals( "[direct1|f, direct2|f]", recorded( 2 ).toString() );
    }
    finally
    {
      home.maxInstances = maxInstances;
    }
  }

  /**
   * A message waiting for a handler when the home makes its minimum of beans reaches the bean as
   * they are released.
   */
  @Test( timeout = 60000 )
  public void aMessageWaitingWhileTheHomeMakesItsBeansReachesTheBean()
    throws Exception
  {
    EntityApplication.update( "delete from " + table );
    MessageDrivenHome home = recorder();
    Field minimum = MessageDrivenHome.class.getDeclaredField( "minimumInstances" );
    minimum.setAccessible( true );
    int minimumInstances = minimum.getInt( home );
    minimum.setInt( home, 1 );
    try
    {
      home.addQueuedMessage( new MessageDrivenBeanInvocation( home, null, message( "waiting" ), null ) );
      home.initializeDefaultInstances();

      assertEquals( "[waiting|f]", recorded( 1 ).toString() );
    }
    finally
    {
      minimum.setInt( home, minimumInstances );
    }
  }

  /**
   * A message waiting for a handler reaches the bean once a message from the queue has.
   */
  @Test( timeout = 60000 )
  public void aMessageWaitingForAHandlerReachesTheBeanAfterOneFromTheQueue()
    throws Exception
  {
    EntityApplication.update( "delete from " + table );
    MessageDrivenHome home = recorder();
    home.addQueuedMessage( new MessageDrivenBeanInvocation( home, null, message( "waiting" ), null ) );
    send( new String[] { "sent" } );

    assertEquals( "[sent|f, waiting|f]", recorded( 2 ).toString() );
  }

  /**
   * Messages the selector matches reach onMessage; one it does not match stays in the queue.
   */
  @Test( timeout = 60000 )
  public void aMessageSentToTheQueueReachesTheBeanThroughItsSelector()
    throws Exception
  {
    EntityApplication.update( "delete from " + table );
    send( new String[] { "hello", "skipped:skip", "other:news" } );

    assertEquals( "[hello|f, other|f]", recorded( 2 ).toString() );
    assertEquals( "skipped", receive() );
    assertEquals( "[hello|f, other|f]", recorded( 2 ).toString() );
  }

  /**
   * The bean throws on the first delivery of "fail1": the container's transaction rolls back what
   * the bean wrote and the message comes again, marked redelivered.
   */
  @Test( timeout = 60000 )
  public void aBeanThatThrowsHasTheMessageRedelivered()
    throws Exception
  {
    EntityApplication.update( "delete from " + table );
    send( new String[] { "fail1" } );

    assertEquals( "[fail1|t]", recorded( 1 ).toString() );
    Thread.sleep( 500 );
    assertEquals( "[fail1|t]", recorded( 1 ).toString() );
  }

  /**
   * A bean whose descriptor names a topic gets what is published to it.
   */
  @Test( timeout = 60000 )
  public void aMessagePublishedToTheTopicReachesItsBean()
    throws Exception
  {
    EntityApplication.update( "delete from " + table );
    Context context = application.remoteContext();
    TopicConnection connection = ( (TopicConnectionFactory) context.lookup( "jms/TopicConnectionFactory" ) )
      .createTopicConnection( EntityApplication.USER, EntityApplication.PASSWORD );
    try
    {
      TopicSession session = connection.createTopicSession( false, Session.AUTO_ACKNOWLEDGE );
      session.createPublisher( (Topic) context.lookup( "jms/shopTopic" ) ).publish( session.createTextMessage( "news" ) );
    }
    finally
    {
      connection.close();
    }

    assertEquals( "[news|f]", recorded( 1 ).toString() );
  }

  /**
   * Once the application is undeployed, messages stay in the queue.
   */
  @Test( timeout = 60000 )
  public void undeployingTheApplicationStopsDelivery()
    throws Exception
  {
    EntityApplication.update( "delete from " + table );
    application.server.uninstall( application.server.getApplication( "ejbsamples", null ) );
    send( new String[] { "late" } );

    assertEquals( "late", receive() );
    assertEquals( "[]", recorded( 0 ).toString() );
  }
}
