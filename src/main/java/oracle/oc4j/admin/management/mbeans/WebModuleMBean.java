/*
 * Web module MBean contract: module lookup of servlet object names, the module's web URL and
 * statistics.
 */
package oracle.oc4j.admin.management.mbeans;

import javax.management.ObjectName;

import oracle.oc4j.admin.jmx.shared.exceptions.JMXException;

public interface WebModuleMBean  extends J2EEModule, StatisticsProvider
{
    // To list the servlet object names
    public ObjectName[] getservlets() throws JMXException;
    public String getWebURL();
}
