package oracle.oc4j.admin.management.callbackinterfaces;

/**
 * StatelessSessionBean specific operations.
 */
public interface StatelessSessionBeanCallBackIf
  extends SessionBeanCallBackIf
{
}
