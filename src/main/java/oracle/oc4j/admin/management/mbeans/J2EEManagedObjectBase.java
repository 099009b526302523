package oracle.oc4j.admin.management.mbeans;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import oracle.oc4j.admin.jmx.shared.Debug;
import oracle.oc4j.admin.jmx.shared.exceptions.JMXException;
import oracle.oc4j.admin.jmx.shared.util.ObjectNameFactory;

/**
 * Base for the managed objects. It holds the domain and the part of the ObjectName after it. It
 * also holds a registry, shared by all instances, that maps each domain to its MBeanServer;
 * looking up a domain with no registered server yields null.
 */
public class J2EEManagedObjectBase  {

  //*******************************************************************************
  // Constructor(s) and class initializer(s)
  //*******************************************************************************
  /**
   * Constructs...
   * @param domain String instance holding the MBeanServer domain.
   */
  protected J2EEManagedObjectBase(String domain) {
    domain_ = domain;
  }

  /**
   * Constructs an instance in the default "oc4j" domain.
   */
  protected J2EEManagedObjectBase() {
    domain_ = "oc4j";
  }

  /**
   * Sets the part of the ObjectName that follows the domain.
   * @param baseObjectName String instance holding the ObjectName without its domain.
   */
  protected void setBaseObjectName(String baseObjectName) {
    // Must start with ":" because getobjectName appends it directly to the domain.
    baseObjectname_ = baseObjectName;
  }

  /**
   * Returns the part of the ObjectName that follows the domain.
   * @return String instance holding the ObjectName without its domain.
   */
  protected String getBaseObjectName() {
    return baseObjectname_;
  }

  /**
   * Associates an MBeanServer with a domain.
   * @param domainName String holding the domain name.
   * @param server MBeanServer serving that domain.
   */
  public static void registerMBeanServer(String domainName, MBeanServer server) {
    // Hashtable rejects null, so a null domain name or server throws NullPointerException. A
    // second call for the same domain replaces the earlier server.
    domainToMBeanServerAssociation_.put(domainName, server);
  }

  /**
   * Returns the domain.
   * @return String instance holding the domain name.
   */
  protected final String getDomain() {
    return domain_;
  }

  /**
   * Returns the MBeanServer registered for a domain.
   * @param domainName String holding the domain for which you need the MbeanServer
   * @return MBeanServer instance
   */
  protected MBeanServer getMBeanServer(String domainName) {
    return (MBeanServer)domainToMBeanServerAssociation_.get(domainName);
  }

  /**
   * Returns the MBeanServer registered for this object's domain.
   * @return MBeanServer instance
   */
  protected MBeanServer getMBeanServer() {
    return (MBeanServer)domainToMBeanServerAssociation_.get(domain_);
  }

  /**
   * Checks if the MBean implements StateManageable interface.
   * @return boolean value
   */
  public boolean getstateManageable() {
    return false;
  }

  /**
   * Checks if the MBean provides statistics.
   * @return boolean value
   */
  public boolean getstatisticsProvider() {
    return false;
  }
  /**
   * Checks if the MBeans can fire events.
   * @return boolean value
   */
  public boolean geteventProvider() {
    return false;
  }

  /**
   * Builds the ObjectName from the domain and the base object name.
   * @return ObjectName instance
   * @throws javax.management.MalformedObjectNameException
   */
  public ObjectName getobjectName()
    throws MalformedObjectNameException {
    // For example, domain "oc4j" and base ":j2eeType=J2EEServer,name=standalone" give
    // "oc4j:j2eeType=J2EEServer,name=standalone".
    return ObjectNameFactory.create(getDomain() + getBaseObjectName());
  }

  /**
   * Queries the MBeanServer of this domain for the names matching a pattern.
   * @param objectNamePattern String instance holding the serach pattern.
   * @return ObjectName array instance holding all the ObjectNames
   * that match the pattern provided.
   */
  protected ObjectName[] getObjectNameForPattern(String objectNamePattern)
    throws JMXException
  {
    try {
      ObjectName targetPattern = ObjectNameFactory.create(objectNamePattern);

      if (Debug.isDebug()) {
        Debug.log("J2EEManagedObjectBase::getObjectNameForPattern "+
          "Target search pattern: " + targetPattern);
      }

      // Null when no server is registered for this domain; the resulting NullPointerException is
      // wrapped by the catch below.
      MBeanServer mbeanServer = getMBeanServer(domain_);
      // A null query keeps every name matching the pattern. A pattern with a "*" domain matches
      // names in any domain this server holds.
      Set targets = mbeanServer.queryNames(targetPattern, null);

      if (Debug.isDebug()) {
        Debug.log("" + targets.size() + " ObjectName retrieved");
      }

      // Set order is unspecified, so array order is too. No match gives an empty array, never
      // null.
      ObjectName[] objectNameArray = new ObjectName[targets.size()];
      Iterator iter = targets.iterator();
      int targetCount = 0;

      while (iter.hasNext()) {
        objectNameArray[targetCount++] = (ObjectName)iter.next();
      }

      return objectNameArray;

    } catch (Exception e) {
      if (Debug.isDebug()) {
        Debug.log(e);
      }

      // Any failure, including a malformed pattern, reaches the caller only as a JMXException.
      throw new JMXException(e);
    }

  }

  //*******************************************************************************
  // Private Attributes
  //*******************************************************************************
  /**
   * Maps each domain name to its MBeanServer.
   */
  private static Hashtable domainToMBeanServerAssociation_ = new Hashtable();

  /**
   * The MBeanServer domain, provided by the managed MBeans, at construction time.
   */
  private String domain_ = null;

  /**
   * The ObjectName without its domain.
   */  
  private String baseObjectname_ = null;

}
