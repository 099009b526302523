package com.dorbevel.client.orion;

import com.dorbevel.server.administration.ApplicationServerAdministrator;

import java.rmi.RemoteException;
import java.util.List;

/**
 * Prints the versions of the admin client and the server.
 *
 */
public class VersionCommand extends AdminCommandBase
{

    public VersionCommand(List args)
        throws AdminCommandException
    {
        super(args);
    }

    public void execute(ApplicationServerAdministrator admin)
      throws AdminCommandException
    {
      // Prints the client's fixed version and the server's reported version. A failing server call
      // fails the command with its message.
      try
      {
        System.out.println("admin.jar version: 10.1.2.0.2" +
                           "\noc4j server version: " +
                           admin.getVersion());
      }
      catch (RemoteException e)
      {
        throw new AdminCommandException(e);
      }
    }
}
