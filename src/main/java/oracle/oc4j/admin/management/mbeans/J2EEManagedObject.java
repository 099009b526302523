package oracle.oc4j.admin.management.mbeans;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * J2EE Managed Object type (intermediate default interface)
 *
 */
public interface J2EEManagedObject
{
    /**
     * Returns true if this Managed Object is state manageable.
     *
     * @return boolean
     *
     */
    public boolean getstateManageable();

    /**
     * Returns true if this Managed Object provides statistics.
     *
     * @return boolean
     *
     */
    public boolean getstatisticsProvider();

    /**
     * Returns true if this Managed Object is an Event Provider.
     *
     * @return boolean
     */

    public boolean geteventProvider();

    /**
     * Returns the ObjectName for this Managed Object.
     *
     * @return ObjectName of the ManagedObject
     *
     * @throws MalformedObjectNameException
     *
     */
    public ObjectName getobjectName()
    throws MalformedObjectNameException;
}
