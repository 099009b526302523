package oracle.oc4j.admin.management.mbeans.proprietary;

import java.util.Set;

import oracle.oc4j.admin.jmx.shared.exceptions.JMXException;
import oracle.oc4j.admin.management.shared.SharedModuleType;

/**
 * The Mbean <code>DeploymentManagerProxyMBean</code> returns information 
 * related to the deployment.
 */
public interface DeploymentManagerProxyMBean
{
    /**
     * Returns the list of running modules deployed to the target list
     *
     * @param type the type of module
     * @param targetList the list of targets to get the modules from
     * @return Set the set of ObjectName of the running modules
     * @see oracle.oc4j.admin.management.shared.SharedModuleType
     */
    public Set getRunningModules(SharedModuleType type, Set targetList) 
    throws JMXException;

    /**
     * Returns the list of non-running modules deployed to the target list
     *
     * @param type the type of module
     * @param targetList the list of targets to get the modules from
     * @return Set the set of ObjectName of the non-running modules
     * @see oracle.oc4j.admin.management.shared.SharedModuleType
     */
    public Set getNonRunningModules(SharedModuleType type, Set targetList)
    throws JMXException;

}
