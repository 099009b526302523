/*
 * Runs the "-jms" administration subcommands: the leading token of the argument list picks an
 * operation on the JMS server administrator, which is obtained from the application server
 * administrator. Arguments are consumed from the front of the caller's list by the next helpers,
 * so the order of those calls fixes each argument's position. Successes are reported on standard
 * output. Missing or invalid input prints a message and a usage text to standard error and then
 * ends the JVM with status 1. The usage constants hold per-subcommand help fragments, which are
 * joined into a short summary and a full help text.
 */
package com.dorbevel.server.jms;

import com.dorbevel.server.administration.ApplicationServerAdministrator;
import com.dorbevel.server.jms.administration.JMSServerAdministrator;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds only static members; the private constructor below stops instantiation.
 */
public final class JMSAdmin {

    private JMSAdmin() {}

    /**
     * Mutates args by removing tokens, so the list must support remove(0). It returns normally
     * only after a subcommand has succeeded; every error path exits the process, and
     * RemoteException from the administrators propagates to the caller.
     */
    public static void
    handleJms(ApplicationServerAdministrator admin, List args)
        throws RemoteException
    {
        // With an empty list this prints "jms: no "subcommand" specified." followed by the short
        // summary, then exits.
        String cmd = next(args, "jms", "subcommand", ADMIN_USAGE);

        // The administrator is fetched before dispatch, so even "-help" and unknown commands
        // perform this lookup.
        JMSServerAdministrator jms = admin.getJMSServerAdministrator();

        if (cmd.equals("-help")) {
            System.out.println(ALL_USAGE);
        }
        else if (cmd.equals("-list")) {
            System.out.println(jms.list());
        }
        else if (cmd.equals("-sync")) {
            jms.sync();
            success("configuration", "written");
        }
        else if (cmd.equals("-server")) {
            String host = next(args, cmd, "host", SERVER_USAGE);
            String port = next(args, cmd, "port", SERVER_USAGE);
            jms.server(host, port);
            success("server configuration", "updated");
        }
        else if (cmd.equals("-addFactory")) {
            String domain = next(args, cmd, "domain", ADDF_USAGE);
            String location = next(args, cmd, "location", ADDF_USAGE);
            // Reads every remaining token without removing it, so all arguments after domain and
            // location become properties. For example, "xa port=9127" yields {xa=null, port=9127}.
            Map info = makeMap(args);
            if (!JMSUtils.isValid(domain)) {
                System.err.println(cmd + ": invalid domain \"" + domain + "\", " +
                                   "should be one of " + CF_DOMAINS);
                // usage never returns, so the put and addFactory below run only with a domain
                // accepted by JMSUtils.isValid.
                usage(ADDF_USAGE);
            }

            // Written after the properties were parsed, so a "location=..." property is
            // overwritten by the positional location.
            info.put("location", location);
            jms.addFactory(JMSUtils.toDomain(domain), info);
            success("connection factory", "created");
        }
        else if (cmd.equals("-removeFactory")) {
            String location = next(args, cmd, "location", DELF_USAGE);
            jms.removeFactory(location);
            success("connection factory", "removed");
        }
        else if (cmd.equals("-addDestination")) {
            String domain = next(args, cmd, "domain", ADDD_USAGE);
            String name = next(args, cmd, "name", ADDD_USAGE);
            String location = next(args, cmd, "location", ADDD_USAGE);
            // Optional; when absent it is null and is stored as a null "persistence-file" entry.
            // Any tokens after it are left in args and ignored.
            String pfile = next(args);
            // "unified" passes the factory-domain check but is rejected here regardless of case,
            // since destinations must be a queue or a topic.
            if (!JMSUtils.isValid(domain) || domain.equalsIgnoreCase("unified")) {
                System.err.println(cmd + ": invalid domain \"" + domain + "\", " +
                                   "should be one of " + DEST_DOMAINS);
                usage(ADDD_USAGE);
            }
            Map info = new HashMap();
            info.put("name", name);
            info.put("location", location);
            info.put("persistence-file", pfile);
            // After validation the domain can only be a queue or a topic, so true means queue and
            // false means topic; "TOPIC", for instance, gives false.
            jms.addDestination(domain.equalsIgnoreCase("queue"), info);
            success("destination", "created");
        }
        else if (cmd.equals("-removeDestination")) {
            String name = next(args, cmd, "name", DELD_USAGE);
            jms.removeDestination(name);
            success("destination", "removed");
        }
        else {
            System.err.println("unknown command \"" + cmd + "\".");
            usage(ADMIN_USAGE);
        }
    }

    /**
     * Used for optional arguments: returns null instead of failing when the list is exhausted.
     */
    private static String
    next(List args)
    {
        return (args.size() == 0) ? null : (String) args.remove(0);
    }

    /**
     * Used for required arguments; pfx and what only shape the error message, e.g. "-server: no
     * "port" specified.".
     */
    private static String
    next(List args, String pfx, String what, String usage)
    {
        if (args.size() == 0) {
            System.err.println(pfx + ": no \"" + what + "\" specified.");
            // usage exits, so the remove below is reached only when the list is non-empty.
            usage(usage);
        }
        return (String) args.remove(0);
    }

    private static void
    usage(String usage)
    {
        System.err.println(usage);
        // Terminates the whole JVM rather than throwing, so callers cannot recover from a usage
        // error.
        System.exit(1);
    }

    private static void
    success(String what, String op)
    {
        // Builds messages such as "OC4J JMS destination successfully removed.".
        System.out.println("OC4J JMS " + what + " successfully " +
                           op + ".");
    }

    // Parses <name>[=<value>] arguments; a missing value maps to null.
    private static Map
    makeMap(List args)
    {
        // A HashMap keeps no order, and a repeated name keeps only its last value.
        Map map = new HashMap();
        Iterator iter = args.iterator();
        while (iter.hasNext()) {
            String n, v;
            String s = (String)iter.next();
            // Only the first '=' splits, so "a=b=c" gives name "a" and value "b=c".
            int i = s.indexOf('=');
            n = (i == -1) ? s : s.substring(0, i);
            // Both a bare name like "xa" and a trailing "=" like "host=" map to null; the check on
            // length - 1 keeps an empty value from becoming "".
            v = (i == -1 || i == s.length() - 1) ? null : s.substring(i+1, s.length());
            map.put(n, v);
        }
        return map;
    }

    /**
     * Each fragment ends with a blank line so the fragments can be concatenated directly into
     * ALL_USAGE.
     */
    public static final String HELP_USAGE =
        "  -help\n" +
        "    Print detailed usage information for all \"-jms\" subcommands.\n" +
        "\n";

    /**
     * Also included in ALL_USAGE, so this wording is shown by "-help".
     */
    public static final String LIST_USAGE =
        "  -list\n" +
        "    Dump the current JMS configuration, along with dynamic changes\n" +
        "    made via the administration console (in \"jms.xml\" format).\n" +
        "\n";

    public static final String SYNC_USAGE =
        "  -sync\n" +
        "    Write the current JMS configuration, along with dynamic changes\n" +
        "    made via the administration console to \"jms.xml\".\n" +
        "\n" +
        "    Normally, configuration updates are written to \"jms.xml\" only\n" +
        "    when the OC4J server is shutdown or is restarted.\n" +
        "\n" +
        "    All configuration changes to OC4J JMS take effect only on\n" +
        "    restart (even if this command is invoked after changes are\n" +
        "    made).\n" +
        "\n";

    /**
     * Printed when "-server" lacks its host or port argument.
     */
    public static final String SERVER_USAGE =
        "  -server <host> <port>\n" +
        "    Set the host and port of the OC4J JMS server.\n" +
        "\n" +
        "    A value of \"\" or \"[ALL]\" for host indicates that the OC4J JMS\n" +
        "    server should listen on all available addresses.  Values other\n" +
        "    than these default are appropriate for selecting a loopback\n" +
        "    server or a server bound to an explicit address in a multihomed\n" +
        "    host.\n" +
        "\n";

    /**
     * Printed when "-addFactory" lacks its domain or location, or when the domain fails
     * validation.
     */
    public static final String ADDF_USAGE =
        "  -addFactory <domain> <location> [<prop> ...]\n" +
        "    Create a new OC4J JMS connection factory in the specified\n" +
        "    <domain> (one of \"queue\", \"topic\", or \"unified\"), with the\n" +
        "    specified JNDI <location> (typically of the form \"jms/SomeName\"\n" +
        "    which can be referred to in application clients as\n" +
        "    \"java:comp/env/jms/SomeName\"), and with the specified\n" +
        "    additional configuration properties.\n" +
        "\n" +
        "    Each <prop> is of the form <name>[=<value>].  The supported\n" +
        "    <name>s are:\n" +
        "\n" +
        "        \"host\", \"port\", \"username\", \"password\", \"clientID\",\n" +
        "        \"id\", and \"xa\"\n" +
        "\n" +
        "    The use of \"xa\" in the properties list specifies that the\n" +
        "    connection factory to be created will be an XA factory.  An\n" +
        "    \"xa\" property <name> does not require a <value>, and any value\n" +
        "    specified will be ignored.  All other property <name>s require\n" +
        "    a <value>---if none is specified, a \"null\" value will be used.\n" +
        "\n";

    public static final String DELF_USAGE =
        "  -removeFactory <location>\n" +
        "    Remove the connection factory of the specified <location> from\n" +
        "    OC4J JMS.\n" +
        "\n" +
        "    The <location> must be a valid value that has been explicitly\n" +
        "    specified in \"jms.xml\" or has been created via \"-addFactory\";\n" +
        "    thus, an implicitly created, default OC4J JMS connection\n" +
        "    factory cannot be deleted this way.\n" +
        "\n";

    /**
     * Printed when "-addDestination" lacks its domain, name or location, or when the domain is
     * invalid or "unified".
     */
    public static final String ADDD_USAGE =
        "  -addDestination <domain> <name> <location> [<persistence-file>]\n" +
        "    Create a new OC4J JMS destination of the specified <domain>\n" +
        "    (one of \"queue\" or \"topic\"), with the specified <name> and\n" +
        "    bound to the specified JNDI <location>.  An optional\n" +
        "    <persistence-file> (relative or absolute pathname) may be\n" +
        "    specified for the destination.\n" +
        "\n" +
        "    If a destination of the same <domain> and <name> already\n" +
        "    exists, the specified <location> will become a new alias for\n" +
        "    this destination.  If an existing destination already specifies\n" +
        "    a <persistence-file>, the new definition should either not\n" +
        "    re-specify a <persistence-file> or should specify exactly the\n" +
        "    same value as before (relative or absolute pathname).  If an\n" +
        "    existing destination has no <persistence-file>, the new\n" +
        "    definition can specify this value.\n" +
        "\n";

    /**
     * Printed when "-removeDestination" is given no name.
     */
    public static final String DELD_USAGE =
        "  -removeDestination <name>\n" +
        "    Remove the destination of the specified <name> from OC4J JMS.\n" +
        "\n" +
        "    The <name> must be a valid value that has been explicitly\n" +
        "    specified in \"jms.xml\" or has been created via\n" +
        "    \"-addDestination\"; thus, an implicitly created, special OC4J\n" +
        "    JMS destination cannot be deleted this way.  When a destination\n" +
        "    is deleted, all <location>s bound to it also get deleted.\n" +
        "\n";

    /**
     * The short summary, printed when the subcommand is missing or unknown.
     */
    public static final String ADMIN_USAGE =
        "\n" +
        "-jms <jms-subcommand> [<subcommand-argument> ...]\n" +
        "\n" +
        "  -help\n" +
        "  -list\n" +
        "  -sync\n" +
        "\n" +
        "  -server <host> <port>\n" +
        "\n" +
        "  -addFactory <argument> ...\n" +
        "  -removeFactory <argument> ...\n" +
        "\n" +
        "  -addDestination <argument> ...\n" +
        "  -removeDestination <argument> ...\n" +
        "\n" +
        "  Use the subcommand (which requires arguments) all by itself to get\n" +
        "  detailed usage for that subcommand.\n" +
        "\n" +
        "  Use \"-help\" for detailed usage on all subcommands.\n" +
        "\n";

    /**
     * Printed by "-help"; it lists the fragments in a fixed order with separating blank lines.
     */
    public static final String ALL_USAGE =
        "\n" +
        "-jms <jms-subcommand> [<subcommand-argument> ...]\n" +
        "\n" +
        HELP_USAGE +
        LIST_USAGE +
        SERVER_USAGE +
        SYNC_USAGE +
        "\n" +
        ADDF_USAGE +
        DELF_USAGE +
        "\n" +
        ADDD_USAGE +
        DELD_USAGE +
        "\n";

    /**
     * These two lists appear only in the invalid-domain messages of "-addFactory" and
     * "-addDestination".
     */
    private static final String CF_DOMAINS = "\"queue\", \"topic\", or \"unified\"";
    private static final String DEST_DOMAINS = "\"queue\" or \"topic\"";

}
