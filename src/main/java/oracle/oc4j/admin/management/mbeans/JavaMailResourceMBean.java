/*
 * Combines the J2EE resource contract with the JavaMail callback operations.
 */
package oracle.oc4j.admin.management.mbeans;

import oracle.oc4j.admin.management.callbackinterfaces.JavaMailResourceCallBackIf;

public interface JavaMailResourceMBean extends J2EEResource, JavaMailResourceCallBackIf
{

}
