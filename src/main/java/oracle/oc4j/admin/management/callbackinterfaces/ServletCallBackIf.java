package oracle.oc4j.admin.management.callbackinterfaces;

/**
 * Servlet specific operations.
 */

public interface ServletCallBackIf  {


}
