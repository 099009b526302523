package com.dorbevel.server.rmi;

import java.security.BasicPermission;

/**
 * A permission of the RMI server, named by the action it allows.
 */
public class RMIPermission
  extends BasicPermission
{
  public RMIPermission( String name )
  {
    super( name );
  }
}
