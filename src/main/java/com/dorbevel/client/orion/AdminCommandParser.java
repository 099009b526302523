/*
 * Turns the first argument of the console's argument list into a command object, which then reads
 * its own switches from what is left of that list. The first three commands are classes of their
 * own. The -jms command is an inline command that hands the remaining list to JMSAdmin.handleJms.
 * Anything else fails with exit code 9 and the usage text.
 */
package com.dorbevel.client.orion;

import com.dorbevel.server.administration.ApplicationServerAdministrator;
import com.dorbevel.server.jms.JMSAdmin;

import java.util.List;

/**
 * Makes the command the next argument names; an unknown command fails with the usage code, 9.
 */
public class AdminCommandParser
  implements AdminCommandConstants
{
  public static AdminCommandBase parse( List args )
    throws AdminCommandException
  {
    // This removes the command word from the list, so each command's constructor sees only the
    // switches after it.
    String command = AdminCommandUtils.getNextArgument( args, "command" );

    if ( command.equals( VERSION ) )
      return new VersionCommand( args );

    if ( command.equals( DEPLOY ) )
      return new DeployCommand( args );

    if ( command.equals( DEPLOY_CONNECTOR ) )
      return new DeployConnectorCommand( args );

    if ( command.equals( JMS ) )
    {
      // The anonymous class captures the parse parameter args, the list as left after the command
      // word was taken, not the base class's private copy.
      return new AdminCommandBase( args )
      {
        public void execute( ApplicationServerAdministrator admin )
          throws AdminCommandException
        {
          try
          {
            JMSAdmin.handleJms( admin, args );
          }
          catch ( Exception e )
          {
            // Any failure of the messaging admin ends as exit code 1, the exception's default,
            // with the cause kept.
            throw new AdminCommandException( e, "JMS error: " + e.getMessage() );
          }
        }
      };
    }

    throw new AdminCommandException( "Unknown command: " + command + "\n" + AdminCommandUsage.getUsage(), 9 );
  }
}
