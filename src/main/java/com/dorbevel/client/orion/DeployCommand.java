/*
 * Deploys an archive to the server. The constructor consumes the deploy switches into an archive
 * path, a deployment name and a map of string options that is passed to the server unchanged.
 * execute then deploys by absolute path when the server is local, or uploads the archive and
 * deploys by upload id when it is remote; the console's setIsLocalHost call decides which branch
 * runs. If -iiopClientJar was given, the client jar bytes the server returns are written to the
 * requested path.
 */
package com.dorbevel.client.orion;

import com.dorbevel.server.administration.ApplicationServerAdministrator;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Deploy command (includes deployment options)
 *
 */
public class DeployCommand extends AdminCommandBase
{
    private String _fileName = null;
    private String _appName = null;
    /**
     * Option keys do not always match switch names: -removeEarfile is stored as "removeEar" and
     * -iiopClientJar as "returnClientJar".
     */
    private Map _extraParams = new HashMap();
    private String _clientJarPath = null;

    public DeployCommand(List args)
        throws AdminCommandException
    {
        super(args);
        // Consumes every remaining argument, so switches may come in any order and all must be
        // deploy switches.
        while (! isArgsEmpty())
        {
            String command = getNextArgument("deployment subcommand");
            if (command.equals("-file"))
            {
                _fileName = getNextArgument("deployment -file filename");
            }
            else if (command.equals("-deploymentName"))
            {
                _appName = getNextArgument("deployment name");
            }
            else if (command.equals("-bindWebApp"))
            {
                _extraParams.put("bindWebApp", getNextArgument("web site name for -bindWebApp") );
            }
            else if (command.equals("-cluster"))
            {
                // -cluster is accepted and ignored; it takes no value, so the argument after it is
                // read as the next switch.
                continue;
            }
            else if (command.equals("-targetPath"))
            {
              _extraParams.put("targetPath",getNextArgument("-targetPath argument"));
            }
            else if (command.equals("-parent"))
            {
                _extraParams.put("parent",getNextArgument("-parent argument") );
            }
            else if (command.equals("-deploymentDirectory"))
            {
                _extraParams.put("deploymentDirectory", getNextArgument("-deploymentDirectory"));
            }
            else if (command.equals("-autoCreateTables"))
            {
                _extraParams.put("autoCreateTables", getNextArgument("-autoCreateTables"));
            }
            else if (command.equals("-removeEarfile") )
            {
                _extraParams.put("removeEar", "true");
            }
            else if (command.equals("-iiopClientJar"))
            {
                _clientJarPath = getNextArgument("-iiopClientJar");
                // Asks the server to return the client jar; execute later reads it from the
                // "<return-client-jar>" entry of the result map.
                _extraParams.put("returnClientJar","true");
            }
            else
            {
                // An unrecognized switch fails with code 21.
                throw new AdminCommandException("Unknown -deploy switch: " + command, 21);
            }
        }

        // undeploy the previous deployment unless DO_NOT_UNDEPLOY_PREVIOUS is set
        boolean donotundeploy =Boolean.getBoolean("DO_NOT_UNDEPLOY_PREVIOUS");
        // Boolean.getBoolean is true only when that system property is set to "true" in any case,
        // so when the property is unset the server is told to undeploy the previous deployment.
        _extraParams.put("undeployPrevious", donotundeploy ? "false" : "true");

        // Make sure file and deployment name are there
        checkArgIsNull(_fileName, "-file");
        // Checked after the loop so that -file and -deploymentName may appear anywhere among the
        // switches.
        checkArgIsNull(_appName, "-deploymentName");
    }

    public void execute(ApplicationServerAdministrator admin)
      throws AdminCommandException
    {
      File packageFile = new File(_fileName);

      // Both checks run before any server call, failing with code 22 for a missing path and 23 for
      // a directory.
      if (!packageFile.exists())
      {
  	    throw new AdminCommandException("Unable to find archive " + _fileName, 22);
      }

      if (packageFile.isDirectory())
      {
  	    throw new AdminCommandException(_fileName + " is a directory, not an archive.", 23);
      }
      Map values = null;

      // Check if server is local or remote
      if (getIsLocalHost())
      {
        // server is local, don't bother uploading the file
        try
        {
          // The server is given a local absolute path, which works only because it runs on this
          // same machine.
          values = admin.deploy(packageFile.getAbsolutePath(),_appName,_extraParams);
        }
        catch (Exception e)
        {
          throw new AdminCommandException (e, "Deploy error: "  + e.getMessage());
        }

      }
      else
      {
        // server is remote, upload file before deploying
        Integer id = AdminCommandUtils.uploadFile(admin, packageFile, _appName + ".ear");
        // The upload was named from the deployment name, so deployment "shop" is uploaded as
        // "shop.ear" whatever the real file extension is.
        try
        {
          values = admin.deploy(id, _appName,_extraParams);
        }
        catch (Exception e)
        {
          throw new AdminCommandException (e, "Deploy error: "  + e.getMessage());
        }
      }

      // capture the output message
      System.out.println(values.get("output"));

      // Without -iiopClientJar the command ends after printing the server's output.
      if (this._clientJarPath == null)
        return;

      // also, check the output for the ejbclientjar

      boolean clientStubsSupported = "true".equals(values.get("<client-stubs-supported>"));
      // The server must report "true" for client-stub support; otherwise the command fails with
      // code 25.
      if (!clientStubsSupported)
      {
        throw new AdminCommandException("The Server does not support generating client stubs", 25);
      }

      // A missing jar fails with code 26 even though the deployment itself has already succeeded.
      byte [] clientJarBytes = (byte []) values.get("<return-client-jar>");
      if (clientJarBytes == null)
      {
        throw new AdminCommandException("The Server did not return the iiopClientJar. Please make sure the application deployed contains an EJB jar that requires an associated client jar.", 26);
      }

      try
      {
        // Any existing file at the path is overwritten; the stream is closed in finally, and open
        // or write errors fail with code 27.
        FileOutputStream clientJarOutput =
          new FileOutputStream(_clientJarPath);
        try
        {
          clientJarOutput.write(clientJarBytes);
        }
        finally
        {
          clientJarOutput.close();
        }
      }
      catch (Exception e)
      {
        throw new AdminCommandException (e, "Could not make the iiopClientJar" +  e.getMessage(), 27);
      }
    }
}
