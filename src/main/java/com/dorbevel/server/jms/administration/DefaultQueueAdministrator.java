package com.dorbevel.server.jms.administration;

import com.dorbevel.server.jms.JMSServer;

/**
 * The administration of the queue of that name of a JMS server.
 */
public class DefaultQueueAdministrator
  implements QueueAdministrator
{
  private final JMSServer server;
  private final String name;

  public DefaultQueueAdministrator( JMSServer server, String name )
  {
    this.server = server;
    this.name = name;
  }

  public String toString()
  {
    return "QueueAdministrator[" + name + "," + server + "]";
  }
}
