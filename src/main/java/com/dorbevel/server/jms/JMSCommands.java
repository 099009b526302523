package com.dorbevel.server.jms;

import java.util.List;

import javax.jms.JMSException;

/**
 * The operations a client connection asks of the JMS broker: JMSProvider carries them out in the
 * broker's JVM, JMSRemoteServer sends them over a socket to a JMSRequestHandler that hands them to
 * the JMSProvider there. The calling connection and client are taken from the thread state
 * (JMSUtils.setState), except by registerConnection, which names them.
 */
public interface JMSCommands
{
  void registerConnection( String clientID, String connID, String user )
    throws JMSException;

  /**
   * Null while the broker can be reached, otherwise the failure.
   */
  JMSException ping();

  void closeConnection();

  String getKnobs()
    throws JMSException;

  String getStats()
    throws JMSException;

  /**
   * The shared destinations and the temporary destinations of the calling connection.
   */
  List getDestinations( boolean forAPI )
    throws JMSException;

  List getDurables()
    throws JMSException;

  void createTemporary( String dName, boolean isQ, int domain )
    throws JMSException;

  void deleteTemporary( String dName )
    throws JMSException;

  void commit( String sessionID )
    throws JMSException;

  void rollback( String sessionID )
    throws JMSException;

  /**
   * Opens a consumer (reopens a closed durable one of the same client and name) and returns its
   * number for deqMessage and closeConsumer.
   */
  int createConsumer( String dName, String name, String selector, boolean noLocal )
    throws JMSException;

  void closeConsumer( int consID )
    throws JMSException;

  void unsubscribe( String name )
    throws JMSException;

  /**
   * The IDs of the messages of a destination (of the named durable subscription of a topic) that
   * the selector selects.
   */
  List listMessages( String dName, String name, String sessionID, String selector )
    throws JMSException;

  DorbevelMessage peekMessage( String dName, String name, String msgID )
    throws JMSException;

  /**
   * With keepState the message stays invisible until the session commits, and goes on rollback.
   */
  void enqMessage( String dName, String sessionID, boolean keepState, DorbevelMessage msg, boolean isXA )
    throws JMSException;

  /**
   * The next message for the consumer, or null. With keepState it is taken only when the session
   * commits, and comes back (redelivered) on rollback.
   */
  DorbevelMessage deqMessage( int consID, String sessionID, String txid, boolean keepState, boolean isXA )
    throws JMSException;
}
