package com.dorbevel.server.jms;

import javax.jms.TemporaryTopic;

/**
 * A temporary topic: it lives as long as the connection that created it, and only that
 * connection may consume from it.
 */
public final class DorbevelTemporaryTopic
  extends DorbevelTemporaryDestination
  implements TemporaryTopic
{
  /**
   * The broker's form, or a copy that came over the wire.
   */
  DorbevelTemporaryTopic( String name, String connID, int domain )
  {
    super( name, connID, domain );
  }

  /**
   * The form the creating connection hands out.
   */
  DorbevelTemporaryTopic( String name, DorbevelConnection conn, int domain )
  {
    super( name, conn, domain );
  }

  public String getTopicName()
  {
    return getName();
  }

  static final long serialVersionUID = 1L;
}
