package com.dorbevel.server.jms;

import java.net.URL;
import java.util.Map;

import javax.jms.Topic;

import org.w3c.dom.Node;

/**
 * A topic of the server: from a <topic> element of jms.xml (name, location, description,
 * persistence-file), from the administration, or only by its name for a client.
 */
public final class DorbevelTopic
  extends DorbevelDestination
  implements Topic
{
  DorbevelTopic( String name )
  {
    super( name );
  }

  /**
   * A special topic of the server, bound at loc, which is not written to jms.xml.
   */
  DorbevelTopic( String name, String loc, String file )
  {
    super( name, loc, file );
  }

  DorbevelTopic( Node node, URL url )
    throws InstantiationException
  {
    super( node, url );
  }

  DorbevelTopic( Map info, URL url )
    throws InstantiationException
  {
    super( info, url );
  }

  public String getTopicName()
  {
    return getName();
  }

  static final long serialVersionUID = 1L;
}
