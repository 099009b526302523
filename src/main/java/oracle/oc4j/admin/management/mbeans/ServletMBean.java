/*
 * Servlet MBean contract: a managed object that also supplies statistics.
 */
package oracle.oc4j.admin.management.mbeans;

public interface ServletMBean  extends J2EEManagedObject, StatisticsProvider
{

}
