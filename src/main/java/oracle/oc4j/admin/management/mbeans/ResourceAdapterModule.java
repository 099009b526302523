/*
 * Manages a resource adapter module. It registers under a ResourceAdapterModule object name built
 * from the names held by J2EEModuleBase. It finds its resource adapters by querying object names
 * with a wildcard pattern keyed on the same module, application and server names.
 */
package oracle.oc4j.admin.management.mbeans;

import javax.management.ObjectName;

import oracle.oc4j.admin.jmx.shared.exceptions.JMXException;
import oracle.oc4j.admin.management.callbackinterfaces.ResourceAdapterModuleCallBackIf;

public class ResourceAdapterModule extends oracle.oc4j.admin.management.mbeans.J2EEModuleBase implements ResourceAdapterModuleMBean
{
    /**
     * Kept here as well as in the base; package-private.
     */
    ResourceAdapterModuleCallBackIf callBackIf_ = null;

    // Constructor for non standalone deployment
    public ResourceAdapterModule(ResourceAdapterModuleCallBackIf callBackIf, String j2eeAppName, String j2eeServerName, String moduleName, String domain)
    {
        // The base takes its arguments in a different order from this constructor: module,
        // application, server, domain.
        super(callBackIf,moduleName,j2eeAppName, j2eeServerName, domain);
        callBackIf_ = callBackIf;
        // The name is built from the base getters after super has stored them, so it reflects the
        // base's values, not the raw parameters.
        setBaseObjectName(":j2eeType=ResourceAdapterModule" +
                    ",name=" + getModuleName() +
                    ",J2EEApplication=" + getApplicationName() +
                    ",J2EEServer=" + getJ2eeServerName());
    }

    // Constructor for standalone deployment
    public ResourceAdapterModule(ResourceAdapterModuleCallBackIf callBackIf,String j2eeAppName, String moduleName)
    {
        // No server name or domain is passed; the J2EEServer key takes whatever the base supplies
        // for standalone modules.
        super(callBackIf,moduleName,j2eeAppName);
        callBackIf_ = callBackIf;
        setBaseObjectName(":j2eeType=ResourceAdapterModule" +
                    ",name=" + getModuleName() +
                    ",J2EEApplication=" + getApplicationName() +
                    ",J2EEServer=" + getJ2eeServerName());
    }

    public ObjectName[] getresourceAdapters() throws JMXException
    {
        // The leading * matches any domain and the trailing ,* allows any further keys. For module
        // ra1 in app1 on srv this is
        // "*:j2eeType=ResourceAdapter,ResourceAdapterModule=ra1,J2EEApplication=app1,J2EEServer=srv,*".
        String resourceAdapterPattern = "*:j2eeType=ResourceAdapter," +
                               "ResourceAdapterModule=" + getModuleName() +
                               ",J2EEApplication=" + getApplicationName() +
                               ",J2EEServer=" + getJ2eeServerName() +
                               ",*";
        return getObjectNameForPattern(resourceAdapterPattern);
    }
}
