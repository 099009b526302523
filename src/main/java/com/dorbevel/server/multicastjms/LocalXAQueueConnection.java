package com.dorbevel.server.multicastjms;

import javax.jms.JMSException;
import javax.jms.XAQueueConnection;

/**
 * A queue connection to the JMS server of its own VM, which it reaches by calls rather than over a
 * socket; it hands out XA sessions too.
 */
public class LocalXAQueueConnection
  extends DorbevelQueueConnection
  implements XAQueueConnection
{
  public
  LocalXAQueueConnection(JMSServer server)
    throws InstantiationException, JMSException
  {
    super(JMSServer.running(server));
  }
}
