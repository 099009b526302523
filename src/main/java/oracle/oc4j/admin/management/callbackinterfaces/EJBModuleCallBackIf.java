package oracle.oc4j.admin.management.callbackinterfaces;

/**
 * EJBModule specific operations.
 */

public interface EJBModuleCallBackIf extends J2EEModuleCallBackIf{ 
}
