/*
 * Fixed default names for the management beans. They cover domain names, the server name
 * 'standalone' that EjbBase and EntityBean use when no server is given, and a JVM name.
 */
package oracle.oc4j.admin.management.mbeans;

/**
 * Internal Constants used by Management MBeans
 *
 */
public final class Constant
{
    public static final String OC4JDomainName          = "oc4j";

    public static final String IASDomainName           = "ias";

    public static final String IASNodeDomainName       = "ias-node";

    public static final String OC4JJ2eeServerName      = "standalone";

    public static final String OC4JJvmName             = "single";

}
