/*
 * Manages a stateless session bean. Each constructor passes the StatelessSessionBean component
 * constant through SessionBeanBase, so the object name always carries the stateless type. The
 * typed getter returns the callback held by the base.
 */
package oracle.oc4j.admin.management.mbeans;

import oracle.oc4j.admin.management.callbackinterfaces.StatelessSessionBeanCallBackIf;

public class StatelessSessionBean extends SessionBeanBase implements StatelessSessionBeanMBean
{
    public StatelessSessionBean(StatelessSessionBeanCallBackIf callBackIf, String domain, String j2eeServerName,
                      String j2eeAppName, String moduleName, String compName)
    {
        // The last argument is the component-type constant, not this class.
        super(callBackIf,domain,j2eeServerName,j2eeAppName, moduleName, compName, StatelessSessionBean);
    }

    // Constructor for non standalone deployment
    public StatelessSessionBean(StatelessSessionBeanCallBackIf callBackIf, String j2eeServerName,
                      String j2eeAppName, String moduleName, String compName)
    {
        super(callBackIf,j2eeServerName,j2eeAppName, moduleName, compName, StatelessSessionBean);
    }

    // Constructor for standalone deployment
    public StatelessSessionBean(StatelessSessionBeanCallBackIf callBackIf, String j2eeAppName, String moduleName, String compName)
    {
        // The literal "standalone" fills the server-name position.
        super(callBackIf, "standalone",j2eeAppName, moduleName, compName, StatelessSessionBean);
    }

    /**
     * The cast holds because every constructor here accepts only a StatelessSessionBeanCallBackIf.
     */
    protected final StatelessSessionBeanCallBackIf getStatelessSessionBeanCallBackIf() 
    {
        return (StatelessSessionBeanCallBackIf)getCallBackIf();
    }


}
