package oracle.oc4j.admin.management.mbeans;

import javax.management.ObjectName;

/**
 * Keeps the resource name both as given and quoted with ObjectName.quote, ready for use as an
 * ObjectName key value.
 */
public class J2EEResourceBase extends J2EEServerDependentObjectBase
  implements J2EEResource
{

  //*******************************************************************************
  // Private Attributes
  //*******************************************************************************
  /**
   * Holds the name of the Resource.
   */
  private String name_ = null;

  /**
   * Holds the quoted name.
   * @see javax.management.ObjectName#quote(java.lang.String) 
   */
  private String quotedName_ = null;

  //*******************************************************************************
  // Constructor
  //*******************************************************************************
  /**
   * Constructs...
   * @param domain String instance holding the MBeanServer domain.
   * @param j2eeSeverName String instance holding the parent
   * J2eeServer Name. The J2eeServer Name shall not contain any special character
   * otherwise an exception is throw from within the <CODE>getObjectName().</CODE>
   * @param name String instance holding the name of the resource.
   * The <b>Name</b> shall not contain any special character to avoid
   * conflict of duplicate ObjectName when calling <CODE>getObjectName()</CODE>
   */
  protected J2EEResourceBase(String domain, String j2eeSeverName, String name) {
    super(domain, j2eeSeverName);
    name_ = name;
    // A null name leaves the quoted name null. Quoting wraps the name in double quotes and escapes
    // quote, asterisk, question mark, backslash and newline: a,b becomes "a,b".
    quotedName_ = name == null ? null :
      javax.management.ObjectName.quote(name);
  }

  /**
   * Constructs a local J2EEResource in the default domain and server.
   * @param name String instance holding the name of the resource.
   * The <b>Name</b> shall not contain any special character to avoid
   * conflict of duplicate ObjectName when calling <CODE>getObjectName()</CODE>
   */
  protected J2EEResourceBase(String name) {
    // Uses the superclass defaults, domain "oc4j" and server "standalone".
    super();
    name_ = name;
    quotedName_ = ObjectName.quote(name);
  }

//*******************************************************************************
// Protected Methods
//*******************************************************************************
  /**
   * Returns the name of the resource.
   * @return String instance of the resource.
   */
  protected final String getName() {
    return name_;
  }

  /**
   * @see javax.management.ObjectName#quote(java.lang.String)
   * @return A version of the name that is quoted.
   */
  protected final String getQuotedName() {
    return quotedName_;
  }
}
