package oracle.oc4j.admin.management.callbackinterfaces;

import oracle.oc4j.admin.management.mbeans.StateManageable;

/**
 * J2EEWebSite specific operations.
 */

public interface J2EEWebSiteCallBackIf extends StateManageable {


    /**
     * Get the metaData
     * @return String metaData
     */
    public String getdescriptor();

    
    /**
     * Get the display name
     * @return String name
     */
    public String getdisplayName(); 

}
