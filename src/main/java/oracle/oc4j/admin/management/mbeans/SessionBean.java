/*
 * Marker interface shared by stateful and stateless session bean MBeans.
 */
package oracle.oc4j.admin.management.mbeans;

public interface SessionBean extends Ejb
{

}
