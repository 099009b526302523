/*
 * Manages a message-driven bean. Each constructor passes the message-driven component type to
 * EjbBase along with its naming arguments, and the typed getter hands back the callback stored by
 * the base.
 */
package oracle.oc4j.admin.management.mbeans;

import oracle.oc4j.admin.management.callbackinterfaces.MessageDrivenBeanCallBackIf;

public class MessageDrivenBean extends EjbBase implements MessageDrivenBeanMBean
{
    public MessageDrivenBean(MessageDrivenBeanCallBackIf callBackIf, String domain, String j2eeServerName,
                      String j2eeAppName, String moduleName, String compName)
    {
        // The trailing argument is the component-type constant, so this bean is always named with
        // the message-driven type.
        super(callBackIf,domain,j2eeServerName,j2eeAppName, moduleName, compName, MessageDrivenBean);
    }

    // Constructor for non standalone deployment
    public MessageDrivenBean(MessageDrivenBeanCallBackIf callBackIf, String j2eeServerName,
                      String j2eeAppName, String moduleName, String compName)
    {
        super(callBackIf,j2eeServerName,j2eeAppName, moduleName, compName, MessageDrivenBean);
    }

    // Constructor for standalone deployment
    public MessageDrivenBean(MessageDrivenBeanCallBackIf callBackIf, String j2eeAppName, String moduleName, String compName)
    {
        // The literal "standalone" is passed where the server name goes in the non-standalone
        // constructor.
        super(callBackIf,"standalone",j2eeAppName, moduleName, compName, MessageDrivenBean);
    }

    /**
     * The cast matches the argument type: every constructor here accepts only a
     * MessageDrivenBeanCallBackIf.
     */
    protected final MessageDrivenBeanCallBackIf getMessageDrivenBeanCallBackIf() 
    {
        return (MessageDrivenBeanCallBackIf)getCallBackIf();
    }


}
