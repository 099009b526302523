/*
 * Holds the help text that an unknown command appends to its error message, so the console shows
 * it whenever the command word is not recognised.
 */
package com.dorbevel.client.orion;

/**
 * The admin console's usage text.
 */
public class AdminCommandUsage
{
  public static String getUsage()
  {
    // This lists the four command words of AdminCommandConstants, and the parser recognises
    // exactly these. A -deploy to a remote server uploads the archive first, and the http: prefix
    // reaches the server through its web port.
    return "Usage: java Oc4jAdminConsole ormi://<host>:<port> <user> <password> <command>\n"
      + "  (or http:ormi://<host>:<http port> to go through the web server)\n"
      + "Commands:\n"
      + "  -version\n"
      + "      prints the versions of this client and of the server\n"
      + "  -deploy -file <archive.ear> -deploymentName <name> [-bindWebApp <web site>]\n"
      + "          [-targetPath <path>] [-parent <application>] [-deploymentDirectory <path>]\n"
      + "          [-autoCreateTables <true|false>] [-removeEarfile] [-iiopClientJar <path>]\n"
      + "      deploys an application; a remote server gets the file uploaded first\n"
      + "  -deployconnector -file <adapter.rar> -name <name> [-nativeLibPath <path>]\n"
      + "          [-grantAllPermissions]\n"
      + "      deploys a resource adapter\n"
      + "  -jms -help\n"
      + "      administers the messaging server (-jms -help lists its subcommands)\n";
  }
}
