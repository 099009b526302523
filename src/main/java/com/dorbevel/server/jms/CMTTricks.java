package com.dorbevel.server.jms;

/**
 * A container-managed session that takes part in the caller's global transaction; delistCurrent
 * ends its part in the transaction it is enlisted in, as a message-driven bean's container does
 * when it suspends the transaction of a received message.
 */
public interface CMTTricks
{
  void delistCurrent()
    throws Exception;
}
