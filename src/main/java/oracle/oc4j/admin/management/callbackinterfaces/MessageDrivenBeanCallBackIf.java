package oracle.oc4j.admin.management.callbackinterfaces;

/**
 * MessageDrivenBean specific operations.
 */
public interface MessageDrivenBeanCallBackIf
  extends EjbCallBackIf
{
}
