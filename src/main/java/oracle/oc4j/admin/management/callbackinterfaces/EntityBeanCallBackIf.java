package oracle.oc4j.admin.management.callbackinterfaces;

/**
 * EntityBean specific operations.
 */
public interface EntityBeanCallBackIf
  extends EjbCallBackIf
{
}
