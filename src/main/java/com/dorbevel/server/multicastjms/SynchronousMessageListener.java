package com.dorbevel.server.multicastjms;

import javax.jms.MessageListener;

/**
 * A listener that takes the messages of a local topic connection on the thread that delivers
 * them, rather than on one of the server's pool.
 */
public interface SynchronousMessageListener
  extends MessageListener
{
}
