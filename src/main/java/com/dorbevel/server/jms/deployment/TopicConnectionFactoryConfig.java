/*
 * Describes a topic connection factory entry of jms.xml, built from a DOM node or an
 * administration map. ConnectionFactoryConfig does all parsing and checks, and its writeXML and
 * toString use the element name given here.
 */
package com.dorbevel.server.jms.deployment;

import java.util.Map;

import org.w3c.dom.Node;

/**
 * A <topic-connection-factory> or <xa-topic-connection-factory> of jms.xml.
 */
public class TopicConnectionFactoryConfig
  extends ConnectionFactoryConfig
{
  public TopicConnectionFactoryConfig( Node node, boolean isXA )
    throws InstantiationException
  {
    super( node, isXA );
  }

  public TopicConnectionFactoryConfig( Map info )
    throws InstantiationException
  {
    super( info );
  }

  /**
   * writeXML puts "xa-" before this name for an XA factory.
   */
  protected String getElementName()
  {
    return "topic-connection-factory";
  }
}
