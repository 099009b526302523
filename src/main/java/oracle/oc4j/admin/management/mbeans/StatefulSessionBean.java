/*
 * Manages a stateful session bean. Each constructor passes the StatefulSessionBean component
 * constant up through SessionBeanBase, so the object name always carries the stateful type. The
 * typed getter returns the callback that the base stored.
 */
package oracle.oc4j.admin.management.mbeans;

import oracle.oc4j.admin.management.callbackinterfaces.StatefulSessionBeanCallBackIf;

public class StatefulSessionBean extends SessionBeanBase implements StatefulSessionBeanMBean
{
    public StatefulSessionBean(StatefulSessionBeanCallBackIf callBackIf, String domain, String j2eeServerName,
                      String j2eeAppName, String moduleName, String compName)
    {
        // The last argument is the component-type constant, not this class.
        super(callBackIf,domain,j2eeServerName,j2eeAppName, moduleName, compName, StatefulSessionBean);
    }

    // Constructor for non standalone deployment
    public StatefulSessionBean(StatefulSessionBeanCallBackIf callBackIf, String j2eeServerName,
                      String j2eeAppName, String moduleName, String compName)
    {
        super(callBackIf,j2eeServerName,j2eeAppName, moduleName, compName, StatefulSessionBean);
    }

    // Constructor for standalone deployment
    public StatefulSessionBean(StatefulSessionBeanCallBackIf callBackIf, String j2eeAppName, String moduleName, String compName)
    {
        // The literal "standalone" fills the server-name position.
        super(callBackIf,"standalone",j2eeAppName, moduleName, compName, StatefulSessionBean);
    }

    /**
     * The cast holds because every constructor here accepts only a StatefulSessionBeanCallBackIf.
     */
    protected final StatefulSessionBeanCallBackIf getStatefulSessionBeanCallBackIf() 
    {
        return (StatefulSessionBeanCallBackIf)getCallBackIf();
    }


}
