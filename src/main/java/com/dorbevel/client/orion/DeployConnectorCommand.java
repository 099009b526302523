/*
 * Parses deployconnector switches into an archive path, a deployment name and extra parameters,
 * then deploys the connector through the server administrator. For a local server the absolute
 * path is passed directly. For a remote one the file is first uploaded under the deployment name
 * plus ".rar" and deployed by upload id. Either way the server's "output" entry is printed.
 */
package com.dorbevel.client.orion;

import com.dorbevel.server.administration.ApplicationServerAdministrator;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Deploy connector command (includes deployment options)
 *
 */
public class DeployConnectorCommand extends AdminCommandBase
{
    /**
     * Holds only nativeLibPath and grantAllPermissions, as strings, and is passed unchanged to
     * deployConnector.
     */
    private Map _extraParams = new HashMap();
    private String  _deploymentName = null;
    private String  _fileName = null;

    /**
     * -file and -name are required. -grantAllPermissions takes no argument, and a repeated switch
     * replaces the earlier value.
     */
    public DeployConnectorCommand(List args)
        throws AdminCommandException
    {
        super(args);
        while (!isArgsEmpty())
        {
            String command = getNextArgument("deployment subcommand");
            if (command.equals("-file"))
            {
                _fileName = getNextArgument("deployconnector -file filename");
            }
            else if (command.equals("-name"))
            {
                _deploymentName = getNextArgument("deployconnector -name deployment name");
            }
            else if (command.equals("-nativeLibPath"))
            {
                _extraParams.put("nativeLibPath", getNextArgument("deployconnector -nativeLibPath"));
            }
            else if (command.equals("-grantAllPermissions"))
            {
                _extraParams.put("grantAllPermissions", "true");
            }
            else
            {
                // Parsing stops at the first unknown switch with code 28, before the
                // required-switch checks run.
                throw new AdminCommandException("Unknown -deployconnector switch: " + command, 28);
            }
        }

        // Make sure file and name are there
        checkArgIsNull(_fileName, "-file");
        checkArgIsNull(_deploymentName, "-name");
    }

    public void execute(ApplicationServerAdministrator admin)
      throws AdminCommandException
    {
      Map values = null;

      // The console sets this flag from the ORMI URL before calling execute.
      if (getIsLocalHost())
      {
        // server is local, don't bother uploading the file
        try
        {
          // The absolute path resolves a relative -file against the client's working directory.
          values = admin.deployConnector(new File(_fileName).getAbsolutePath(),_deploymentName,_extraParams);
        }
        catch (Exception e)
        {
          throw new AdminCommandException(e, "Deploy error: "  + e.getMessage());
        }
      }
      else
      {
        // server is remote, upload file before deploying
        Integer id = AdminCommandUtils.uploadFile(admin, new File(_fileName), _deploymentName + ".rar");
        try
        {
          // Any failure here, like the local call, is rewrapped with its message.
          values = admin.deployConnector(id, _deploymentName, _extraParams);
        }
        catch (Exception e)
        {
          throw new AdminCommandException(e, "Deploy error: "  + e.getMessage());
        }
      }
      System.out.println(values.get("output"));
    }
}
