package oracle.oc4j.admin.management.mbeans.proprietary;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.Query;
import javax.management.QueryExp;
import javax.management.ValueExp;

import oracle.oc4j.admin.jmx.shared.exceptions.JMXException;
import oracle.oc4j.admin.jmx.shared.exceptions.JMXRuntimeException;
import oracle.oc4j.admin.jmx.shared.util.ObjectNameFactory;
import oracle.oc4j.admin.management.shared.SharedModuleType;

/**
 * The Mbean <code>DeploymentManagerProxy</code> returns information related
 * to the deployment.
 */
public class DeploymentManagerProxy implements DeploymentManagerProxyMBean 
{
    /*
     * The reference to the MBeanServer.
     */
    private MBeanServer mbeanServer_ = null;

    /**
     * Constructor for the class
     *
     * @param mbeanServer the MBeanServer used by the MBean
     */
    public DeploymentManagerProxy(MBeanServer mbeanServer)
    {
        // The server is queried again on every call, so nothing found here is cached.
        mbeanServer_ = mbeanServer;
    }

    /**
     * Returns the list of running modules deployed to the target list
     *
     * @param type the type of module
     * @param targetList the list of targets to get the modules from
     * @return Set the set of ObjectName of the running modules
     * @see oracle.oc4j.admin.management.shared.SharedModuleType
     */
    public Set getRunningModules(SharedModuleType type, Set targetList) 
        throws JMXException
    {
        // Query failures surface as JMXRuntimeException, not as the declared JMXException.
        return performQuery(type, targetList, true);
    }

    /**
     * Returns the list of non-running modules deployed to the target list
     *
     * @param type the type of module
     * @param targetList the list of targets to get the modules from
     * @return Set the set of ObjectName of the non-running modules
     * @see oracle.oc4j.admin.management.shared.SharedModuleType
     */
    public Set getNonRunningModules(SharedModuleType type, Set targetList)
        throws JMXException
    {
        return performQuery(type, targetList, false);
    }

    /*
     * Returns an object name search pattern for the specified module type.
     *
     * @param type the type of module
     * @return String the object name search pattern
     */
    private final String getObjectNamePattern(SharedModuleType type)
    {
        // The pattern stops right after J2EEServer= so that performQuery can append each target's
        // name and a trailing wildcard.
        return new StringBuffer()
            .append("*:j2eeType=")
            .append(type.getManagementJ2eeType())
            .append(",J2EEServer=")
            .toString();
    }

    /*
     * Returns a cumulative list of the objectName of the running or
     * stopped modules.
     *
     * @param type the type of module
     * @param targetList the list of target to get module list from
     * @param startQuery the startup/stop value
     * @return Set the Set of objectName
     */
    private final Set performQuery(SharedModuleType type, 
                                   Set targetList,
                                   boolean startQuery)
    {
        // One result slot per target, filled in iteration order. An empty target list yields an
        // empty result set.
        Set[] deployedObjects = new Set[targetList.size()];
        int deployedObjectsCount = 0;

        // Get the search pattern for the JMX type
        String searchPattern = getObjectNamePattern(type);

        // For each targets
        int i = 0;
        for (Iterator iterTgt = targetList.iterator();
             iterTgt.hasNext(); )
        {
            // get the name of the target
            ObjectName tgt = (ObjectName)iterTgt.next();
            // The target's name key becomes the J2EEServer value. For a target named home and a
            // module type whose j2eeType is T, the pattern reads *:j2eeType=T,J2EEServer=home,*.
            // Without a name key, StringBuffer appends the text null.
            String serverName = tgt.getKeyProperty("name");
            String sPattern = new StringBuffer()
                .append(searchPattern)
                .append(serverName)
                .append(",*")
                .toString();

            // create the objectname pattern
            try
            {
                ObjectName targetPattern = ObjectNameFactory.create(sPattern);

                // create the query value to look for
                ValueExp st = null;
                // Modules are selected by their state attribute: the value 1 for running modules
                // and 3 for non-running ones. A module in any other state appears in neither
                // result.
                if (startQuery)
                {
                    st = Query.value(1);
                }
                else
                {
                    st = Query.value(3);
                }
                QueryExp query = Query.eq(Query.attr("state"), st);
    
                // get the list of objectName
                deployedObjects [i] = mbeanServer_.queryNames(targetPattern, 
                                                              query);
            }
            catch (Exception e)
            {
                // Any failure, including a malformed pattern, ends the whole query, and results
                // from earlier targets are dropped.
                throw new JMXRuntimeException(e);
            }

            // get the cumulative count
            if (deployedObjects [i] != null)
            {
                deployedObjectsCount += deployedObjects [i].size();
            }
            i++;
        }

        // return an aggregation of the results
        HashSet tgts = new HashSet();
        // This loop relies on i having reached targetList.size(). The HashSet merges a name found
        // under several targets into one entry.
        for (int j=0; j<targetList.size(); j++)
        {
            if (deployedObjects [j] != null)
            {
                Iterator iter = deployedObjects [j].iterator();
                while (iter.hasNext())
                {
                    tgts.add(iter.next());
                }
            }
        }
        return tgts;
    }
}
