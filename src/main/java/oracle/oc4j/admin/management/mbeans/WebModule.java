/*
 * Manages a web module. The object name is built from the module, application and server names
 * held by J2EEModuleBase. The module finds its servlets with an object-name pattern query and
 * takes its web URL from the callback. A fresh statistics object is created on each request.
 */
package oracle.oc4j.admin.management.mbeans;

import javax.management.ObjectName;
import javax.management.j2ee.statistics.Stats;

import oracle.oc4j.admin.jmx.shared.exceptions.JMXException;
import oracle.oc4j.admin.management.callbackinterfaces.WebModuleCallBackIf;
import oracle.oc4j.admin.management.shared.statistic.WebModuleStatsImpl;

public class WebModule extends J2EEModuleBase implements WebModuleMBean
{
    /**
     * Kept here as well as in the base, for getWebURL; package-private.
     */
    WebModuleCallBackIf callBackIf_ = null;

    public WebModule(WebModuleCallBackIf callBackIf, String j2eeAppName, String j2eeServerName, String moduleName, String domain)
    {
        // The base takes module, application, server and domain in that order, unlike this
        // constructor's parameter order.
        super(callBackIf, moduleName, j2eeAppName, j2eeServerName, domain);
        callBackIf_ = callBackIf;
        setBaseObjectName(":j2eeType=WebModule" +
                    ",name=" + getModuleName() +
                    ",J2EEApplication=" + getApplicationName() +
                    ",J2EEServer=" + getJ2eeServerName());
    }

    // Constructor for standalone deployment
    public WebModule(WebModuleCallBackIf callBackIf, String j2eeAppName, String moduleName)
    {
        // No server name or domain is passed, so the J2EEServer key uses whatever the base holds
        // for standalone modules.
        super(callBackIf,moduleName,j2eeAppName);
        callBackIf_ = callBackIf;
        setBaseObjectName(":j2eeType=WebModule" +
                    ",name=" + getModuleName() +
                    ",J2EEApplication=" + getApplicationName() +
                    ",J2EEServer=" + getJ2eeServerName());
    }

    public ObjectName[] getservlets() throws JMXException
    {
        // * matches any domain and the trailing ,* allows further keys. Module web1 in app1 on srv
        // gives "*:j2eeType=Servlet,WebModule=web1,J2EEApplication=app1,J2EEServer=srv,*".
        String servletPattern = "*:j2eeType=Servlet," +
                               "WebModule=" + getModuleName() +
                               ",J2EEApplication=" + getApplicationName() +
                               ",J2EEServer=" + getJ2eeServerName() +
                               ",*";
        return getObjectNameForPattern(servletPattern);
    }

    public String getWebURL()
    {
        // Forwards to the callback; this throws NullPointerException if the constructor was given
        // null.
        return callBackIf_.getWebURL();
    }

   /**
    * returns true if the component has statistics associated with it.
    * In this case there will be a stats object associated with the 
    * mbean
    */
    public boolean getstatisticsProvider()
    {
       // Always true, since getstats below always returns an object.
       return true;
    }
    
    /**
     * Return the Stats object containing statistics for the component
     */
    public Stats getstats() 
    {
        // Each call creates a new object keyed on the application and module names; nothing is
        // cached here.
        return new WebModuleStatsImpl(
                    getApplicationName(),
                    getModuleName());
    }

}
