package com.dorbevel.server.cluster;

import javax.jms.JMSException;
import javax.jms.Message;

/**
 * Base of the clustered services: the name their messages carry as JMS type, and the context they
 * send through once a ClusterListener has them.
 */
public abstract class AbstractClusteredService
  implements ClusteredService
{
  protected String name;
  protected ClusteredServiceContext context;

  protected AbstractClusteredService( String name )
  {
    this.name = name;
  }

  public String getName()
  {
    return name;
  }

  public void setContext( ClusteredServiceContext context )
  {
    this.context = context;
  }

  /**
   * Publishes the message to the service's peers on the other servers.
   */
  public void send( Message message )
    throws JMSException
  {
    context.send( message, name );
  }
}
