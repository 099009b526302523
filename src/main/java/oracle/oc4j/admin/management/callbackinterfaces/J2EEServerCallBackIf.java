package oracle.oc4j.admin.management.callbackinterfaces;

import oracle.oc4j.admin.management.mbeans.StateManageable;

/**
 * The running server as its J2EEServer managed object sees it: its state.
 */
public interface J2EEServerCallBackIf
  extends StateManageable
{
}
