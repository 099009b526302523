package oracle.oc4j.admin.management.callbackinterfaces;

/**
 * SessionBean specific operations.
 */
public interface SessionBeanCallBackIf
  extends EjbCallBackIf
{
}
