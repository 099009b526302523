/*
 * Marker interface for managed objects tied to a J2EE server; adds no members.
 */
package oracle.oc4j.admin.management.mbeans;

public interface J2EEServerDependentObject extends J2EEManagedObject  {
}
