/*
 * Adds to J2EEModule a query for the object names of the resource adapters in this module.
 */
package oracle.oc4j.admin.management.mbeans;

import javax.management.ObjectName;

import oracle.oc4j.admin.jmx.shared.exceptions.JMXException;

public interface ResourceAdapterModuleMBean extends J2EEModule
{
    public ObjectName[] getresourceAdapters() throws JMXException;

}
