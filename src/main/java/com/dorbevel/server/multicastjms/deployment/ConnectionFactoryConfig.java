package com.dorbevel.server.multicastjms.deployment;

import org.w3c.dom.Node;

/**
 * A connection factory of the jms.xml of a multicastjms server, read as the current JMS provider
 * reads it; a factory without a port gets the server's.
 */
public abstract class ConnectionFactoryConfig
  extends com.dorbevel.server.jms.deployment.ConnectionFactoryConfig
{
  private int port;

  protected ConnectionFactoryConfig( Node node, boolean isXA )
    throws InstantiationException
  {
    super( node, isXA );
    port = super.getPort();
  }

  public int getPort()
  {
    return port;
  }

  public void setPort( int port )
  {
    this.port = port;
  }
}
