/*
 * Common base for session bean MBeans. Unlike the message-driven bean, it does not fix the
 * component type: subclasses pass the stateful or stateless code through, and each constructor
 * forwards it unchanged to EjbBase.
 */
package oracle.oc4j.admin.management.mbeans;

import oracle.oc4j.admin.management.callbackinterfaces.SessionBeanCallBackIf;

public class SessionBeanBase extends EjbBase implements SessionBean
{
    public SessionBeanBase(SessionBeanCallBackIf callBackIf, String domain, String j2eeServerName,
                      String j2eeAppName, String moduleName, String compName, int compType)
    {
        super(callBackIf, domain, j2eeServerName,j2eeAppName, moduleName, compName, compType);
    }

    // Constructor for non standalone deployment
    public SessionBeanBase(SessionBeanCallBackIf callBackIf, String j2eeServerName,
                      String j2eeAppName, String moduleName, String compName, int compType)
    {
        super(callBackIf, j2eeServerName,j2eeAppName, moduleName, compName, compType);
    }

    // Constructor for standalone deployment
    public SessionBeanBase(SessionBeanCallBackIf callBackIf, String j2eeAppName, String moduleName, String compName, int compType)
    {
        // "standalone" takes the server-name position of the constructor above.
        super(callBackIf, "standalone",j2eeAppName, moduleName, compName, compType);
    }

    /**
     * Callers get the session-bean callback type; the cast holds because every constructor accepts
     * only a SessionBeanCallBackIf.
     */
    protected final SessionBeanCallBackIf getSessionBeanCallBackIf() 
    {
        return (SessionBeanCallBackIf)getCallBackIf();
    }


}
