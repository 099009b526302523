package com.dorbevel.server.multicastjms;

/**
 * A connection as a JMSServer sees it: a connection of this VM, or the server's end of the socket
 * of a connection of another VM.
 */
interface JMSClient
{
  /**
   * Hands over a message of a topic the client subscribed to (consumerID 0), or a message of a
   * queue for the client's consumer of that id.
   */
  void deliver(long consumerID, DorbevelMessage m);
}
