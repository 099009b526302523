package oracle.oc4j.admin.management.callbackinterfaces;

/**
 * WebModule specific operations.
 */

public interface WebModuleCallBackIf extends J2EEModuleCallBackIf{

    /**
     * Get the weburl
     * @return String weburl
     */
    public String getWebURL();


}
