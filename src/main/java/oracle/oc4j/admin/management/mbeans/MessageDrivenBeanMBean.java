/*
 * Marker MBean interface for message-driven beans; adds nothing to Ejb.
 */
package oracle.oc4j.admin.management.mbeans;

public interface MessageDrivenBeanMBean extends Ejb
{

}
