package oracle.oc4j.admin.management.callbackinterfaces;

/**
 * StatefulSessionBean specific operations.
 */
public interface StatefulSessionBeanCallBackIf
  extends SessionBeanCallBackIf
{
}
