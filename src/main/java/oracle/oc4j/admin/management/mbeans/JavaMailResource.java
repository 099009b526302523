/*
 * Exposes a JavaMail resource as a managed object. Its object name is built once in the
 * constructor from the resource, application and server names. Location, properties and XML
 * descriptor are not held here: each getter forwards to the callback given at construction.
 */
package oracle.oc4j.admin.management.mbeans;

import java.util.Properties;

import oracle.oc4j.admin.management.callbackinterfaces.JavaMailResourceCallBackIf;

public class JavaMailResource extends J2EEResourceBase implements JavaMailResourceMBean
{

    /**
     * Every getter goes through this; if the constructor was given null, each getter throws a
     * NullPointerException.
     */
    private JavaMailResourceCallBackIf callBack_ = null;
    private String applicationName_ = null;
    
    public JavaMailResource(JavaMailResourceCallBackIf callBack, 
                      String domain,
                      String j2eeServerName, 
                      String name,
                      String applicationName)
    {
        super(domain,j2eeServerName, name);
        callBack_ = callBack;
        applicationName_ = applicationName;
        // For example, name mail1, application app1 and server srv give
        // ":j2eeType=JavaMailResource,name=mail1,J2EEApplication=app1,J2EEServer=srv".
        setBaseObjectName(":j2eeType=JavaMailResource" + 
                          ",name=" + name + 
                          ",J2EEApplication=" + applicationName + 
                          ",J2EEServer=" + j2eeServerName);
    }

    public JavaMailResource(JavaMailResourceCallBackIf callBack, 
                      String name,
                      String applicationName)
    {
        // No server name is passed, so the name key below takes whatever getJ2eeServerName()
        // returns after super(name).
        super(name);
        callBack_ = callBack;
        applicationName_ = applicationName;
        setBaseObjectName(":j2eeType=JavaMailResource" + 
                          ",name=" + name + 
                          ",J2EEApplication=" + applicationName + 
                          ",J2EEServer=" + this.getJ2eeServerName());
    }

    public final String getLocation()
    {
        return callBack_.getLocation();
    }
    public Properties getProperties()
    {
      return callBack_.getProperties();
    }
    public String getXMLDescriptor()
    {
      return callBack_.getXMLDescriptor();
    }
}
