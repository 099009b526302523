package oracle.oc4j.admin.management.mbeans;

import oracle.oc4j.admin.management.callbackinterfaces.JMSResourceCallBackIf;

/** Интерфейс MBean представляющего JMSResource */
public interface JMSResourceMBean extends J2EEResource,
                                          JMSResourceCallBackIf {
}
