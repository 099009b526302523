package com.dorbevel.server.jms;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.Hashtable;

import javax.jms.InvalidSelectorException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.naming.InitialContext;

/**
 * A JMS client in a JVM of its own, for JMSRemoteTest and ServerJMSTest: it reads a serialized
 * queue connection factory from a file (as a client gets it from JNDI), or, for an ormi:// URL as
 * args[0], looks up jms/QueueConnectionFactory and the queue at location args[1] in the running
 * server's JNDI as user args[2] with password args[3]. It tries a receiver with an invalid
 * selector, receives one message whose kind is not 'skip' from the queue (named by args[1] in the
 * first case), sends back its text upper-cased, and prints what it received.
 */
public class RemoteClient
{
  public static void main( String[] args )
    throws Exception
  {
    QueueConnectionFactory factory;
    Queue queue = null;
    String user = JMSServerFixture.USER;
    String password = JMSServerFixture.PASSWORD;
    if ( args[0].startsWith( "ormi:" ) )
    {
      Hashtable environment = new Hashtable();
      environment.put( Context.INITIAL_CONTEXT_FACTORY, "com.dorbevel.server.rmi.RMIInitialContextFactory" );
      environment.put( Context.PROVIDER_URL, args[0] );
      environment.put( Context.SECURITY_PRINCIPAL, user = args[2] );
      environment.put( Context.SECURITY_CREDENTIALS, password = args[3] );
      Context context = new InitialContext( environment );
      factory = (QueueConnectionFactory) context.lookup( "jms/QueueConnectionFactory" );
      queue = (Queue) context.lookup( args[1] );
    }
    else
    {
      ObjectInputStream in = new ObjectInputStream( new FileInputStream( args[0] ) );
      factory = (QueueConnectionFactory) in.readObject();
      in.close();
    }

    QueueConnection conn = factory.createQueueConnection( user, password );
    try
    {
      conn.start();
      QueueSession session = conn.createQueueSession( false, Session.AUTO_ACKNOWLEDGE );
      if ( queue == null )
        queue = session.createQueue( args[1] );
      try
      {
        session.createReceiver( queue, "kind = " );
        System.out.println( "invalid selector accepted" );
      }
      catch ( InvalidSelectorException expected )
      {
        System.out.println( "invalid selector refused" );
      }
      TextMessage msg = (TextMessage) session.createReceiver( queue, "kind IS NULL OR kind <> 'skip'" ).receive( 10000 );
      session.createSender( queue ).send( session.createTextMessage( msg.getText().toUpperCase() ) );
      System.out.println( "received: " + msg.getText() );
    }
    finally
    {
      conn.close();
    }
  }
}
