/*
 * Runs the admin client from the command line. The arguments are, in order, the ORMI URL, the user
 * name, the password, and then a command with its switches. executeCommand checks the URL, decides
 * from it whether the server is local, logs in through JNDI, looks up the server administrator,
 * parses the remaining arguments into a command and runs it. main maps the outcome to an exit
 * status (0 success, 9 usage, the exception's own code, or 1), while execute returns only true or
 * false.
 */
package com.dorbevel.client.orion;

import com.dorbevel.server.administration.ApplicationServerAdministrator;
import com.dorbevel.server.rmi.RMIInitialContextFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingException;

public class Oc4jAdminConsole
{
    static
    {
        // Runs when the class is initialized, before either entry point resolves any address, so
        // later lookups such as checkIsLocalHost prefer IPv4.
        System.setProperty("java.net.preferIPv4Stack","true");
    }

    public static void main(String args[])
    {
        // No arguments or a leading -help prints the usage text and exits with status 9.
        if (args == null || args.length == 0 || args[0].equals("-help"))
        {
            System.out.println(AdminCommandUsage.getUsage());
            System.exit(9);
        }

        try
        {
            executeCommand(args);
        }
        catch (AdminCommandException e)
        {
            System.err.println("Error: " + e.getMessage());
            System.exit(e.getReturnCode());
        }
        catch (Throwable t)
        {
            System.err.println("Error: " + t.getMessage());
            t.printStackTrace();
            System.exit(1);
        }

        // Reached only when executeCommand returns normally.
        System.exit(0);
    }

    /**
     * Never exits the JVM; every Throwable, including its message, is swallowed, and the caller
     * learns only success or failure.
     */
    public static boolean execute(String[] args)
    {
        try
        {
            executeCommand(args);
            return true;
        }
        catch (Throwable t)
        {
            return false;
        }
    }

    public static void executeCommand(String[] args)
      throws AdminCommandException
    {
        // Repeats main's check because execute calls this directly; usage is not printed here and
        // code 9 is thrown instead.
        if (args == null || args.length == 0 || args[0].equals("-help"))
        {
            throw new AdminCommandException("Missing command",
                                             9);
        }

        // List of remaining args
        List arguments = new ArrayList(Arrays.asList(args));
        // Server ORMI address
        String ormiUrl = null;
        // ORMI user name
        String userName = null;
        // ORMI password
        String password = null;
        // Command to run
        AdminCommandBase command = null;

        // First arg is ormiUrl
        ormiUrl = AdminCommandUtils.getNextArgument(arguments, "<ormi-url>");

        // Only the scheme prefix is checked here; the host and port are not validated before the
        // lookup.
        if (!ormiUrl.startsWith("ormi:") && !ormiUrl.startsWith("http:ormi:"))
        {
            throw new AdminCommandException("Missing ormi://<host>:<port>");
        }

        // Locality is decided from the URL alone, before logging in.
        boolean isLocalHost = AdminCommandUtils.checkIsLocalHost(ormiUrl);

        // Next two args are user name and password
        userName = AdminCommandUtils.getNextArgument(arguments, "username");
        password = AdminCommandUtils.getNextArgument(arguments, "password");

        // Setup JNDI lookup to connect server
        Hashtable environment = new Hashtable();

        // when OPMN flag is on the admin password is read from the formfactor file
        boolean opmnFlag = Boolean.getBoolean("OPMN");
        // When the OPMN system property is "true", the user name and password from the command
        // line are still consumed but replaced by "admin" and the formfactor contents.
        if (opmnFlag)
        {
            environment.put("OPMN", "true");
            userName = "admin";
            try {
                // If oracle.home is unset, string concatenation makes the path start with "null",
                // and an open failure surfaces as the "Password unavailable" error.
                String oracleHome = System.getProperty("oracle.home");
                password = readFormFactor(oracleHome);
            } catch (IOException e) {
                throw new AdminCommandException("Password unavailable for OPMN flag on");
            }
        }

        environment.put("java.naming.provider.url", ormiUrl);
        environment.put("java.naming.security.principal", userName);
        environment.put("java.naming.security.credentials", password);
        environment.put("java.naming.factory.initial",
                        "com.dorbevel.server.rmi.RMIInitialContextFactory");

        ApplicationServerAdministrator administrator = null;

        try
        {
            // The factory is called directly instead of through InitialContext, using the
            // environment built above.
            Context context =
                new RMIInitialContextFactory().getInitialContext(environment);

            administrator =
                (ApplicationServerAdministrator) context.lookup("java:comp/ServerAdministrator");
        }
        catch (NamingException e)
        {
            // Root causes map to codes: a ConnectException gives 2 and any other IOException gives
            // 3. ConnectException is itself an IOException, so it must be tested first; other
            // failures keep the exception's default code.
            AdminCommandException ace = null;
            if (e.getRootCause() != null)
            {
                if (e.getRootCause() instanceof ConnectException)
                {
                    ace = new
                        AdminCommandException(e.getRootCause(),
                                              "Could not connect to the remote server. Please check if the server is down or the client is using invalid host, ORMI port or password to connect: " + e.getRootCause().getMessage());
                    ace.setReturnCode(2);
                }
                else  if (e.getRootCause() instanceof IOException)
                {
                    ace = new
                        AdminCommandException(e.getRootCause(),
                        "IOException communicating with the remote server: "
                                                      + e.getRootCause().getMessage());
                    ace.setReturnCode(3);
                }
                else
                {
                    ace = new
                    AdminCommandException(e.getRootCause(), "Unexpected error during lookup : "  + e.getMessage());
                }
            }
            else
            {
                ace = new AdminCommandException(e, "Unable to find java:comp/ServerAdministrator: " + e.getMessage());
            }

            throw ace;
        }

        // The command is parsed only after the lookup succeeds, so connection errors are reported
        // before command errors.
        command = AdminCommandParser.parse(arguments);
        // Must be set before execute, because DeployCommand chooses between a path deploy and an
        // upload deploy from it.
        command.setIsLocalHost(isLocalHost);

        command.execute(administrator);
        return;
    }

    /**
     * Reads at most 48 bytes in one read call and decodes them with the default charset without
     * trimming, so a trailing newline stays part of the returned password.
     */
    private static String readFormFactor(String oraclehome) throws IOException
    {
      FileInputStream fis = null;
      String formfactor = null;
      // open form factor file
      String fname =   oraclehome + File.separator + "opmn" +
        File.separator + "conf" + File.separator + ".formfactor";

      try {
        fis = new FileInputStream(fname);
      }
      catch (Exception e)
      {
        throw new IOException("Unable to open formfactor file " + fname);
      }

      int len = 0;
      try
      {
        byte [] buffer = new byte[48];
        len = fis.read(buffer);
        if (len > 0)
          formfactor = new String(buffer, 0, len);
      }
      catch (IOException e)
      {
          // The end-of-stream case is recognized only by its exact message text; any other read
          // error gets the generic message.
          if ("End of stream encountered".equals(e.getMessage()))
          {
              throw new IOException("No entry found in formfactor file " + fname);
          }
          else
          {
              throw new IOException("I/O error encountered reading formfactor file " + fname);
          }
      }
      finally
      {
          try
          {
              // Close errors are ignored because the content has already been read.
              fis.close();
          }
          catch (IOException e)
          {
          }
      }

      // Covers both an empty file (read returns -1) and a read of zero bytes.
      if (len <= 0)
      {
          throw new IOException("No entry found in formfactor file " + fname);
      }

      return formfactor;
    }

}
