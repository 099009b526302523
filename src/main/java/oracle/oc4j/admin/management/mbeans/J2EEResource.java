/*
 * Marker interface for server-dependent resource MBeans; it adds no members.
 */
package oracle.oc4j.admin.management.mbeans;

public interface J2EEResource extends J2EEServerDependentObject  {
}
