package oracle.oc4j.admin.management.mbeans;

import javax.management.ObjectName;

import oracle.oc4j.admin.jmx.shared.exceptions.JMXException;

/**
 * EJB Module type (intermediate default interface)
 *
 */
public interface EJBModuleMBean extends    J2EEModule
{

  /**
   * Returns the EJBs contained in this J2EE Module.
   *
   * @return ObjectNames of the EJBs
   * @throws JMXException
   *
   */
  public ObjectName[] getejbs()
  throws JMXException;

}
