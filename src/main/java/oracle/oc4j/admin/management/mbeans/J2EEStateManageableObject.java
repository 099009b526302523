/*
 * Combines server dependence, state management and notification broadcasting in one type without
 * adding members.
 */
package oracle.oc4j.admin.management.mbeans;

import javax.management.NotificationBroadcaster;

public interface J2EEStateManageableObject extends J2EEServerDependentObject,
    StateManageable, NotificationBroadcaster  {
}
