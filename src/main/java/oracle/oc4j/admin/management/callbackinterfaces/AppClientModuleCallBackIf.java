package oracle.oc4j.admin.management.callbackinterfaces;

/**
 * AppClientModule specific operations.
 */
public interface AppClientModuleCallBackIf
  extends J2EEModuleCallBackIf
{
}
