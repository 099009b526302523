package oracle.oc4j.admin.management.mbeans;

import javax.management.j2ee.statistics.Stats;

import oracle.oc4j.admin.management.callbackinterfaces.ServletCallBackIf;
import oracle.oc4j.admin.management.shared.statistic.ServletStatsImpl;

/**
 * The object name is built entirely by ModuleComponentBase from the type constants passed below.
 */
public class Servlet extends ModuleComponentBase implements ServletMBean
{
    ServletCallBackIf callBackIf_ = null;

    // Constructor for non standalone deployment
    public Servlet(ServletCallBackIf callBackIf, String domain, String j2eeServerName,
                      String j2eeAppName, String moduleName, String compName)
    {
        // Servlet and WebModule here are the inherited int constants (both 0), not classes.
        super(domain,j2eeServerName,j2eeAppName, moduleName, WebModule, compName, Servlet);
        callBackIf_ = callBackIf;
    }

    // Constructor for non standalone deployment
    public Servlet(ServletCallBackIf callBackIf, String j2eeServerName,
                      String j2eeAppName, String moduleName, String compName)
    {
        super(j2eeServerName,j2eeAppName, moduleName, WebModule, compName, Servlet);
        callBackIf_ = callBackIf;
    }

    // Constructor for standalone deployment
    public Servlet(ServletCallBackIf callBackIf, String j2eeAppName,String moduleName, String compName)
    {
        // "standalone" takes the server-name slot, so the object name ends with
        // J2EEServer=standalone.
        super("standalone",j2eeAppName, moduleName, WebModule, compName, Servlet);
        callBackIf_ = callBackIf;
    }

    /**
     * returns true if the component has statistics associated with it.
     * In this case there will be a stats object associated with the 
     * mbean
     */
     public boolean getstatisticsProvider()
     {
        return true;
     }
     
     /**
      * Return the Stats object containing statistics for the component
      */
     public Stats getstats() 
     {
         // A new stats object is built on every call, keyed by application, module and servlet
         // name.
         return new ServletStatsImpl(
                     getApplicationName(),
                     getModuleName(),
                     getComponentName());
     }

}
