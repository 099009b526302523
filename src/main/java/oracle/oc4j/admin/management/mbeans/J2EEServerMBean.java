package oracle.oc4j.admin.management.mbeans;

import javax.management.NotificationBroadcaster;
import javax.management.ObjectName;

import oracle.oc4j.admin.jmx.shared.exceptions.JMXException;

/**
 * Management interface of J2EEServer. Under JMX standard MBean naming each getX method becomes
 * attribute X, so getdeployedObjects is read as "deployedObjects". State operations and
 * notification registration come from the extended interfaces.
 */
public interface J2EEServerMBean extends J2EEManagedObject, StateManageable,
    NotificationBroadcaster  {

  //*******************************************************************************
  // Methods
  //*******************************************************************************

  /**
   * Returns the list of the objectName of all the J2EE deployed objects (modules and
   * applications) currently deployed on this server.
   * @return ObjectName[] instance.
   */
  public ObjectName[] getdeployedObjects()
    throws JMXException;

  /**
   * Returns the list of the object names of all the J2EE resources currently
   * registered in this server.
   * @return ObjectName[] instance.
   */
  public ObjectName[] getresources()
    throws JMXException;

  /**
   * Returns the list of the object names of all the JVM currently running on this server.
   * @return ObjectName[] instance.
   */
  public ObjectName[] getjavaVMs()
    throws JMXException;

  /**
   * Returns the list of the object names of all the WebSite currently registered in this server.
   * @return ObjectName[] instance.
   */
  public ObjectName[] getj2eeWebSites()
    throws JMXException;

  /**
   * Returns the vendor of this J2EE server. For example Oracle.
   * @return String instance holding the server vendor.
   */
  public String getserverVendor();

  /**
   * Returns the version of the server. For example 10.1.2 for OC4J 10.1.2.
   * @return String instance holding the server version.
   */
  public String getserverVersion();

}
