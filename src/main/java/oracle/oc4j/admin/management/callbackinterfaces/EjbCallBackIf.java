package oracle.oc4j.admin.management.callbackinterfaces;

/**
 * The container of one bean, as its managed object sees it.
 */
public interface EjbCallBackIf
{
}
