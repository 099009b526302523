/*
 * Marker MBean interface for stateful session beans.
 */
package oracle.oc4j.admin.management.mbeans;

public interface StatefulSessionBeanMBean extends SessionBean
{

}
