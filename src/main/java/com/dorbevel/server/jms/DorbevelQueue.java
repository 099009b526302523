package com.dorbevel.server.jms;

import java.net.URL;
import java.util.Map;

import javax.jms.Queue;

import org.w3c.dom.Node;

/**
 * A queue of the server: from a <queue> element of jms.xml (name, location, description,
 * persistence-file), from the administration, or only by its name for a client.
 */
public final class DorbevelQueue
  extends DorbevelDestination
  implements Queue
{
  DorbevelQueue( String name )
  {
    super( name );
  }

  /**
   * A special queue of the server, bound at loc, which is not written to jms.xml.
   */
  DorbevelQueue( String name, String loc, String file )
  {
    super( name, loc, file );
  }

  DorbevelQueue( Node node, URL url )
    throws InstantiationException
  {
    super( node, url );
  }

  DorbevelQueue( Map info, URL url )
    throws InstantiationException
  {
    super( info, url );
  }

  public String getQueueName()
  {
    return getName();
  }

  static final long serialVersionUID = 1L;
}
