/*
 * Declares the management interface for a Java virtual machine: version, vendor and host node,
 * system properties, memory figures, garbage collection and native library loading, plus instance,
 * cluster and RMI port details and a statistics object.
 */
package oracle.oc4j.admin.management.mbeans;

import java.net.UnknownHostException;

import javax.management.j2ee.statistics.Stats;

public interface JVMMBean extends J2EEManagedObject, StatisticsProvider
{
    public String getjavaVersion();

    public String getjavaVendor();

    /**
     * The declared exceptions tell callers that a host lookup or a security check may fail and
     * must be handled.
     */
    public String getnode() throws UnknownHostException, SecurityException;

    public String getproperties();

    public String getproperty(String property);

    public void setproperty(String property, String value);

    public long gettotalMemory();

    public long getfreeMemory();

    public void rungc();

    public void load(String path);

    public void loadLibrary(String path);

    public String mapLibraryName(String path);

    public boolean getOPMNEnabled();

    public String getInstanceId();

    public long getClusterID();

    public void forceCheckForUpdates();

    public int getRMIPort();

    public Stats getstats();
}
