package oracle.oc4j.admin.management.mbeans;

import javax.management.ObjectName;

import oracle.oc4j.admin.jmx.shared.exceptions.JMXException;

/**
 * Represents
 * J2EEDomain
 *
 */

public class J2EEDomain extends J2EEManagedObjectBase
implements J2EEDomainMBean
{

  /**
   * The domain part is "*", so servers in every domain match, not only this one.
   */
  private final static String J2EEServerObjectNamePattern_ =
    "*:j2eeType=J2EEServer,*";


  public J2EEDomain(String domainName)
  {
    super(domainName);

    setBaseObjectName(
    ":j2eeType=J2EEDomain"
    + ",name=" + getDomain()
                     );
  }

  /**
   * Uses Constant.OC4JDomainName as the domain.
   */
  public J2EEDomain()
  {
    super(Constant.OC4JDomainName);

    setBaseObjectName(
    ":j2eeType=J2EEDomain"
    + ",name=" + getDomain()
                     );
  }

  /**
   * Returns the J2EE servers running at this domain.
   *
   * @return ObjectNames of the J2EE Servers running at this domain
   * @throws JMXException
   *
   */
  public ObjectName[] getservers()
  throws JMXException
  {
    return getObjectNameForPattern(J2EEServerObjectNamePattern_);

  }





}
