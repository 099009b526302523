package com.dorbevel.server.multicastjms;

import javax.jms.JMSException;

/**
 * What a connection reaches its JMS server through: the JMSServer itself for a connection of the
 * server's VM, a RemoteJMSServer for one of another VM.
 */
interface JMSBroker
{
  /**
   * Makes the client known to the server and returns its id, which the server's messages to it
   * are delivered by and its noLocal subscribers compare senders with.
   */
  long connect(JMSClient client)
    throws JMSException;

  /**
   * The client gets the messages published to the topic from now on.
   */
  void subscribe(JMSClient client, String topic)
    throws JMSException;

  void publish(DorbevelMessage m)
    throws JMSException;

  void send(DorbevelMessage m)
    throws JMSException;

  /**
   * The client's consumer of that id gets messages of the queue that the selector (null for all)
   * selects, each until it is acknowledged or handed back.
   */
  void consume(JMSClient client, long consumerID, String queue, String selector)
    throws JMSException;

  void stopConsuming(JMSClient client, long consumerID)
    throws JMSException;

  /**
   * Ends the delivery of the queue messages of those ids: acknowledged they are gone, else they
   * go back to the head of their queue, marked redelivered.
   */
  void acknowledge(JMSClient client, String[] messageIDs, boolean acknowledged)
    throws JMSException;

  /**
   * Forgets the client; the queue messages it has not acknowledged go back to their queues.
   */
  void disconnect(JMSClient client);
}
