package oracle.oc4j.admin.management.mbeans;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * J2EE Deployed Object type (intermediate default interface)
 *
 */
public interface J2EEDeployedObject extends J2EEStateManageableObject
{
    /**
     * get name of the J2EEServer entity which is supporting
     * this J2EE Deployed Object
     *
     * @return the objectname of the J2EE Server
     * @throws MalformedObjectNameException
     *
     */
    public ObjectName getserver()
    throws MalformedObjectNameException;


    /**
     * get the deployment descriptor string
     *
     * @return String containing the deployment descriptor associated
     *               with this j2ee deployed object
     *
     */
    public String getdeploymentDescriptor();

    /**
     * get the container specific deployment descriptor
     *
     * @return String containing the proprietary deployment descriptor
     *               associated with this j2ee deployed object
     *
     */
    public String getproprietaryDeploymentDescriptor();
}
