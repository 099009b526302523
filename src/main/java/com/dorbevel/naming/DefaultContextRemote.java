package com.dorbevel.naming;

import javax.naming.Context;

/**
 * The remote face of a context of the server.
 */
public class DefaultContextRemote
  implements ContextRemote
{
  private Context context;

  public DefaultContextRemote( Context context )
  {
    this.context = context;
  }
}
