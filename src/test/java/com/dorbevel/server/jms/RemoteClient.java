package com.dorbevel.server.jms;

import java.io.FileInputStream;
import java.io.ObjectInputStream;

import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;

/**
 * A JMS client in a JVM of its own, for JMSRemoteTest: it reads a serialized queue connection
 * factory from a file (as a client gets it from JNDI), receives one message from the queue named
 * by args[1], sends back its text upper-cased, and prints what it received.
 */
public class RemoteClient
{
  public static void main( String[] args )
    throws Exception
  {
    ObjectInputStream in = new ObjectInputStream( new FileInputStream( args[0] ) );
    QueueConnectionFactory factory = (QueueConnectionFactory) in.readObject();
    in.close();

    QueueConnection conn = factory.createQueueConnection( JMSServerFixture.USER, JMSServerFixture.PASSWORD );
    try
    {
      conn.start();
      QueueSession session = conn.createQueueSession( false, Session.AUTO_ACKNOWLEDGE );
      Queue queue = session.createQueue( args[1] );
      TextMessage msg = (TextMessage) session.createReceiver( queue ).receive( 10000 );
      session.createSender( queue ).send( session.createTextMessage( msg.getText().toUpperCase() ) );
      System.out.println( "received: " + msg.getText() );
    }
    finally
    {
      conn.close();
    }
  }
}
