package com.dorbevel.client.orion;

import com.dorbevel.server.administration.ApplicationServerAdministrator;

import java.util.List;

/**
 * A command of the admin console: it takes its switches from the remaining arguments when it is
 * made, and runs against the server's administrator.
 */
public abstract class AdminCommandBase
  implements AdminCommandConstants
{
  private List args;
  private boolean isLocalHost;

  public AdminCommandBase( List args )
    throws AdminCommandException
  {
    this.args = args;
  }

  public abstract void execute( ApplicationServerAdministrator admin )
    throws AdminCommandException;

  protected boolean isArgsEmpty()
  {
    return args.isEmpty();
  }

  protected String getNextArgument( String description )
    throws AdminCommandException
  {
    return AdminCommandUtils.getNextArgument( args, description );
  }

  /**
   * Fails with code 11, as a missing argument does, when a required switch was not given.
   */
  protected void checkArgIsNull( Object value, String name )
    throws AdminCommandException
  {
    if ( value == null )
      throw new AdminCommandException( "miss argument: " + name, 11 );
  }

  /**
   * Whether the server runs on this machine, so that files are named by path rather than uploaded.
   */
  public void setIsLocalHost( boolean isLocalHost )
  {
    this.isLocalHost = isLocalHost;
  }

  public boolean getIsLocalHost()
  {
    return isLocalHost;
  }
}
