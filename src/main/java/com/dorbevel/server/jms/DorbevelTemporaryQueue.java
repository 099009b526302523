package com.dorbevel.server.jms;

import javax.jms.TemporaryQueue;

/**
 * A temporary queue: it lives as long as the connection that created it, and only that
 * connection may consume from it.
 */
public final class DorbevelTemporaryQueue
  extends DorbevelTemporaryDestination
  implements TemporaryQueue
{
  /**
   * The broker's form, or a copy that came over the wire.
   */
  DorbevelTemporaryQueue( String name, String connID, int domain )
  {
    super( name, connID, domain );
  }

  /**
   * The form the creating connection hands out.
   */
  DorbevelTemporaryQueue( String name, DorbevelConnection conn, int domain )
  {
    super( name, conn, domain );
  }

  public String getQueueName()
  {
    return getName();
  }

  static final long serialVersionUID = 1L;
}
