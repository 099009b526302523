package com.dorbevel.server.multicastjms;

import javax.jms.JMSException;

/**
 * A topic connection to the JMS server of its own VM, which it reaches by calls rather than over
 * a socket. Its subscribers' listeners run on the server's thread pool.
 */
public class LocalTopicConnection
  extends DorbevelTopicConnection
{
  protected JMSServer server;

  public
  LocalTopicConnection(JMSServer server)
    throws InstantiationException, JMSException
  {
    super(JMSServer.running(server));

    this.server = server;
  }

  public
  JMSServer getServer()
  {
    return server;
  }
}
