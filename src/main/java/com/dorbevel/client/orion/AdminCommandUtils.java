/*
 * Provides static helpers for the admin command-line client. getNextArgument removes arguments
 * from the front of a list and fails with code 11 when the list runs out, and parseInput builds on
 * it. parseInput turns switch/value pairs into a map keyed by the switch name without its leading
 * dash, normalizing host and port values as it goes. checkIsLocalHost decides from an ORMI URL
 * whether the server is on this machine. uploadFile streams a file to the server by calling
 * beginUpload, then upload for each chunk, then endUpload, all on the same id.
 */
package com.dorbevel.client.orion;

import com.dorbevel.io.IOUtils;
import com.dorbevel.server.administration.ApplicationServerAdministrator;

import java.io.File;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdminCommandUtils implements AdminCommandConstants
{
    /**
     * Each call removes the first element, so the caller's list must be mutable and shrinks as
     * arguments are consumed; a non-String element fails on the cast.
     */
    public static String getNextArgument(List args, String description)
        throws AdminCommandException
    {
        if ((args == null) || args.isEmpty())
        {
            throw new AdminCommandException("miss argument: " + description, 11);
        }

        return (String) args.remove(0);
    }

    /**
     * Parses the switches into a map of switch names to values. -jar stores
     * the content of the file under "jar" and its file name under "jarName".
     */
    public static Map parseInput(List args)
        throws AdminCommandException
    {
        Map paramMap = new HashMap();
        String param = null;
        Object value = null;
        while (!args.isEmpty())
        {
            String command = getNextArgument(args, "command");
            // The dash is dropped to form the map key, so "-oldPort" becomes "oldPort"; an
            // empty-string argument throws StringIndexOutOfBoundsException here, before the switch
            // is checked.
            String varName = command.substring(1);

            // Any switch not in this list fails with code 10; because each switch consumes the
            // argument after it, a missing value makes the next switch be taken as that value.
            if (!command.equals("-host") && !command.equals("-port") && !command.equals("-display-name") && !command.equals("-virtual-hosts") && !command.equals("-oldHost") && !command.equals("-oldPort") && !command.equals("-newHost") && !command.equals("-newPort") && !command.equals("-secure") && !command.equals("-factory") && !command.equals("-keystore") && !command.equals("-storepass") && !command.equals("-provider") && !command.equals("-needs-client-auth") && !command.equals("-location") && !command.equals("-oldLocation") && !command.equals("-newLocation") && !command.equals("-pooledLocation") && !command.equals("-url") && !command.equals("-jar") && !command.equals("-xaLocation") && !command.equals("-ejbLocation") && !command.equals("-username") && !command.equals("-password") && !command.equals("-connectionDriver") && !command.equals("-sourceLocation") && !command.equals("-xaSourceLocation") && !command.equals("-className"))
            {
                throw new AdminCommandException("Unknown switch: " + command, 10);

            }

            // For example "8080" becomes Integer 8080, while "abc" or "-5" gives a negative
            // parsePort result and fails with code 12.
            if (varName.equals("port") || varName.equals("oldPort") || varName.equals("newPort"))
            {
                param = getNextArgument(args, "argument following " + command);
                int port = parsePort(param);
                if (port < 0)
                {
                    throw new AdminCommandException("invalid port format :" + param, 12);
                }
                value = new Integer(port);
            }
            else if (varName.equals("host") || varName.equals("oldHost") || varName.equals("newHost"))
            {
                param = getNextArgument(args, "argument following " + command);
                value = parseHostName(param);
            }

            else if (varName.equals("jar"))
            {
                File jarFile = new File(getNextArgument(args, "filename for -jar"));
                byte[] data = null;

                try
                {
                    // The whole file is read into memory; any read failure is wrapped with code
                    // 13.
                    data = IOUtils.getContent(jarFile);
                }
                catch (Exception e)
                {
                    throw new AdminCommandException(e, "Unable to read file " + jarFile.getPath(), 13);
                }

                // We store the byte array as the content of a jar and a filename for it
                paramMap.put("jar", data);
                paramMap.put("jarName", jarFile.getName());
                // Skips the shared put below, because -jar stores two entries instead of one
                // value.
                continue;
            }
            else if (varName.equals("secure") || varName.equals("needs-client-auth"))
            {
                // only true or false are accepted as values of these switches
                param = getNextArgument(args, "argument following " + command);
                // param is null only if the list held a null element; a missing value has already
                // thrown code 11.
                if (param == null)
                {
                    // assume it is true
                    value = "true";
                }
                else if (!"true".equalsIgnoreCase(param) && !"false".equalsIgnoreCase(param))
                {
                    // The check ignores case, so "TRUE" is accepted and stored exactly as typed;
                    // any other word fails with code 14.
                    throw new AdminCommandException("Invalid " + varName + " value (true/false only)",
                                                    14);
                }
                else
                {
                    value = param;
                }
            }
            else
            {
                value = getNextArgument(args, "argument following " + command);
            }


            // A repeated switch overwrites its earlier value, so the last occurrence wins.
            paramMap.put(varName, value);
        }

        return paramMap;
    }

    public static String parseHostName(String hostName)
    {
        // in case the user typed in something like -host "", change it to
        // [ALL] automatically
        if (hostName == null ||
            hostName.trim().length() == 0)
            hostName = "[ALL]";

        if (hostName.equalsIgnoreCase("[ALL]"))
            return "0.0.0.0";

        return hostName;
    }

    /**
     * Any parse failure, including null input, returns -1, so callers treat every negative result
     * as invalid.
     */
    public static int parsePort(String port)
    {
        try
        {
            return Integer.parseInt(port);
        }
        catch (Exception e)
        {
            return -1;
        }    
    }

    /**
     * Takes the host between the scheme prefix and the next colon, resolves it, and compares it
     * with the addresses of "localhost" and this machine; any resolution error is printed and
     * counted as remote.
     */
    public static boolean checkIsLocalHost(String ormiUrl)
    {

        if (!ormiUrl.startsWith("ormi:") && !ormiUrl.startsWith("http:ormi:"))
        {
            System.err
                .println("checkIsLocalHost(): correct form should be ormi://<host>:<port> or http:ormi://<host>:<port>");
            return false;
        }

        try
        {
            String hostName;
            int prefixLen = ormiUrl.startsWith("ormi:") ? "ormi://"
                .length() : "http:ormi://".length();
            int endIndex = ormiUrl.indexOf(':', prefixLen);

            // A URL without a port uses the whole rest of the string as the host.
            if (endIndex < 0)
            {
                hostName = ormiUrl.substring(prefixLen);
            }
            else
            {
                hostName = ormiUrl.substring(prefixLen, endIndex);
            }

            InetAddress addr = InetAddress.getByName(hostName);
            if (addr.equals(InetAddress.getByName("localhost")) ||
                addr.equals(java.net.InetAddress.getLocalHost()))
                return true;

            return false;
        }
        catch (Exception e)
        {
            System.err.println("checkIsLocalHost() error: " + e.getMessage());
            return false;

        }
    }

    /**
     * Uploads a file to the server. The file is read in as chunks and sent
     * over to the server.
     *
     * @return the upload id
     */
    public static Integer uploadFile(ApplicationServerAdministrator admin, File uploadFile, String uploadName)
        throws AdminCommandException
    {

        byte[] bytes;

        try
        {
            System.out.println("Uploading file " + uploadFile.getAbsolutePath() + " to oc4j server side");
            UploadFileIterator iterator = new UploadFileIterator(uploadFile);

            // Checked before beginUpload, so an empty file fails without opening a server-side
            // upload.
            if (!iterator.hasMoreBytes())
            {
                throw new AdminCommandException("Uploaded file should not be empty!");
            }

            Integer id = admin.beginUpload(uploadName);

            while (iterator.hasMoreBytes())
            {
                bytes = (byte[]) iterator.getBytes();

                admin.upload(id, bytes);
            }

            // Mark the upload done
            admin.endUpload(id);

            // DeployCommand passes this id to admin.deploy to deploy the uploaded file on a remote
            // server.
            return id;
        }
        catch (Exception e)
        {
            // Any exception raised in the try, whether from reading the file or from a server
            // call, reaches the caller wrapped in a single AdminCommandException.
            throw new AdminCommandException(e);
        }
    }

}
