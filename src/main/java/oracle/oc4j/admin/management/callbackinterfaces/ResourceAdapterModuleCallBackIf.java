package oracle.oc4j.admin.management.callbackinterfaces;

/**
 * ResourceAdapterModule specific operations
 */

public interface ResourceAdapterModuleCallBackIf extends J2EEModuleCallBackIf{
}
