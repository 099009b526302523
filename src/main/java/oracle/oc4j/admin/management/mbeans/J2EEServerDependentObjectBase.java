package oracle.oc4j.admin.management.mbeans;

/**
 * Adds the name of the hosting J2EE server, which is used unquoted in search patterns such as
 * "J2EEServer=standalone".
 */
public abstract class J2EEServerDependentObjectBase extends J2EEManagedObjectBase
  implements J2EEServerDependentObject
{
//*******************************************************************************
// Private Attributes
//*******************************************************************************
  /**
   * Holds the name of the J2EE server.
   */
  private String j2eeServerName_ = null;

//*******************************************************************************
// Constructor
//*******************************************************************************
  /**
   * Constructs...
   * @param domain String instance holding the MBeanServer domain.
   * @param j2eeSeverName String instance holding the parent
   * J2eeServer Name. The J2eeServer Name shall not contain any special character
   * otherwise an exception is throw from within the <CODE>getObjectName().</CODE>
   */
  protected J2EEServerDependentObjectBase(String domain, String j2eeSeverName) {
    super(domain);
    j2eeServerName_ = j2eeSeverName;
  }

  /**
   * Constructs an instance in the default domain, hosted by the
   * "standalone" J2EE server.
   */
  protected J2EEServerDependentObjectBase() {
    // Default domain "oc4j" from the superclass and server "standalone", matching the local
    // J2EEServer constructor.
    super();
    j2eeServerName_ = "standalone";
  }

//*******************************************************************************
// Protected Methods
//*******************************************************************************
  /**
   * Returns the name of the J2EEServer hosting this instance.
   * @return String instance holding the name of the J2EE server.
   */
   protected final String getJ2eeServerName() {
     return j2eeServerName_;
   }

}
