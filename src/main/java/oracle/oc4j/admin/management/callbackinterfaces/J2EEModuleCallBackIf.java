package oracle.oc4j.admin.management.callbackinterfaces;

/**
 * A module of an application; its state is that of the application.
 */
public interface J2EEModuleCallBackIf
  extends J2EEDeployedObjectCallBackIf
{
}
