/*
 * Builds the deployment proxy's object name once, when the class loads, from the name string
 * below; if creation throws, the public field simply stays null.
 */
package oracle.oc4j.admin.management.shared;

import javax.management.ObjectName;

import oracle.oc4j.admin.jmx.shared.util.ObjectNameFactory;

public final class Constant
{
    /**
     * The name starts with a colon, so it carries no domain part.
     */
    public static final String DeploymentManagerProxyName = 
        ":service=DeploymentManagerProxy";
    public static ObjectName deploymentManagerProxyObjectName = null;
    
    static
    {
        try
        {
            deploymentManagerProxyObjectName = 
                ObjectNameFactory.create(DeploymentManagerProxyName);
        }
        catch (Exception e)
        {
            // By default leave it null
        }
    }
}
