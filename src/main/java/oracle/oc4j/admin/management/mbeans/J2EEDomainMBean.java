package oracle.oc4j.admin.management.mbeans;

import javax.management.ObjectName;

import oracle.oc4j.admin.jmx.shared.exceptions.JMXException;

/**
 * J2EEDomain (intermediate default interface)
 *
 */
public interface J2EEDomainMBean extends J2EEManagedObject
{

    /*
     * Get Servers
     *
     * Returns the J2EE servers running at this domain
     *
     * @return ObjectNames of the J2EE Servers running at this domain
     * @throws JMXException
     *
     */
    public ObjectName[] getservers()
    throws JMXException;


}
