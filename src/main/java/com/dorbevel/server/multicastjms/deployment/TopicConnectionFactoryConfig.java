/*
 * Reads a topic connection factory entry, plain or XA, naming its element topic-connection-factory
 * for both; the port handling comes from ConnectionFactoryConfig.
 */
package com.dorbevel.server.multicastjms.deployment;

import org.w3c.dom.Node;

/**
 * A &lt;topic-connection-factory&gt; or &lt;xa-topic-connection-factory&gt;.
 */
public class TopicConnectionFactoryConfig
  extends ConnectionFactoryConfig
{
  public TopicConnectionFactoryConfig( Node node, boolean isXA )
    throws InstantiationException
  {
    super( node, isXA );
  }

  protected String getElementName()
  {
    return "topic-connection-factory";
  }
}
