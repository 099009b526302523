/*
 * Reads a queue connection factory entry, plain or XA, naming its element queue-connection-factory
 * for both; the port handling comes from ConnectionFactoryConfig.
 */
package com.dorbevel.server.multicastjms.deployment;

import org.w3c.dom.Node;

/**
 * A &lt;queue-connection-factory&gt; or &lt;xa-queue-connection-factory&gt;.
 */
public class QueueConnectionFactoryConfig
  extends ConnectionFactoryConfig
{
  public QueueConnectionFactoryConfig( Node node, boolean isXA )
    throws InstantiationException
  {
    super( node, isXA );
  }

  protected String getElementName()
  {
    return "queue-connection-factory";
  }
}
