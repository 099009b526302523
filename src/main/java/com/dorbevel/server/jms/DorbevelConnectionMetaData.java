package com.dorbevel.server.jms;

import com.dorbevel.server.ApplicationServer;

import java.io.Serializable;
import java.util.Enumeration;

import javax.jms.ConnectionMetaData;
import javax.jms.JMSException;

/**
  * Get the data provided by the JMS Provider.
  */
public final class DorbevelConnectionMetaData
    implements Serializable, ConnectionMetaData {

  /**
   * our name
   */
  private final static String NAME = "Oracle Application Server Containers for J2EE 10g (10.1.2.0.2) (build \"" 
	  + ApplicationServer.getBuildNumber() + "\")";

  /**
   * our version
   */
  public static final String ID = NAME + ", OC4J JMS " + "1.0.2b" + "\n";

  /**
   * our serial ID
   */
  static final long serialVersionUID = -3691754744027026329L;

  /**
   * Major version number of the JMS API implemented by this provider
   */
  private final static int JMS_MAJOR_VERSION = 1;

  /**
   * Minor version number of the JMS API implemented by this provider
   */
  private final static int JMS_MINOR_VERSION = 0;

  /**
   * Version number of the JMS API implemented by this provider
   */
  private final static String JMS_VERSION = "1.0.2b";

  /**
   * Major version number of this provider
   */
  private final static int PROVIDER_MAJOR_VERSION = 1;

  /**
   * Minor version number of this provider
   */
  private final static int PROVIDER_MINOR_VERSION = 0;

  /**
   * Version number of this provider
   */
  private final static String PROVIDER_VERSION = "1.0.2b";


  /**
   * Created by DorbevelConnection.getMetaData, which returns a new instance on each call.
   */
  DorbevelConnectionMetaData() {
    // package-scope
  }
  public String toString() {
    // Shows the JMS version string together with the provider name.
    return "ConnectionMetaData[" + JMS_VERSION + "/" + NAME + "]";
  }

  /**
   * Get the Major JMS API version
   *
   * @return The JMS major revision
   */
  public synchronized int getJMSMajorVersion() throws JMSException {
    // All version values are fixed constants and never change at run time.
    return JMS_MAJOR_VERSION;
  }

  /**
   * Get the Minor JMS API version
   *
   * @return The JMS minor revision
   */
  public synchronized int getJMSMinorVersion() throws JMSException {
    return JMS_MINOR_VERSION;
  }

  /**
   * Get the JMS provider name.
   *
   * @return The JMS provider name
   */
  public synchronized String getJMSProviderName() throws JMSException {
    // The name embeds the server build number, which is read once when the class loads.
    return NAME;
  }

  /**
   * Get the JMS API version.
   *
   * @return The JMS API version
   */
  public synchronized String getJMSVersion() throws JMSException {
    return JMS_VERSION;
  }

  /**
   * Get an Enumeration collection of the JMSX Properties types
   * supported including optional JMS defined properties.
   *
   * @return An Enumeration of JMSX Property names
   */
  public synchronized Enumeration getJMSXPropertyNames() throws JMSException {
    // The JMSX property names come from DorbevelMessage, so this list stays in step with what
    // messages support.
    return DorbevelMessage.getJMSXPropertyNames();
  }

  /**
   * Get the major JMS Provider version number.
   *
   * @return The Provider major revision
   */
  public synchronized int getProviderMajorVersion() throws JMSException {
    // The provider major and minor numbers are separate from PROVIDER_VERSION. Changing one does
    // not change the others.
    return PROVIDER_MAJOR_VERSION;
  }

  /**
   * Get the minor JMS Provider version number.
   *
   * @return The Provider minor revision
   */
  public synchronized int getProviderMinorVersion() throws JMSException {
    return PROVIDER_MINOR_VERSION;
  }

  /**
   * Get the JMS Provider version.
   *
   * @return The JMS Provider version
   */
  public synchronized String getProviderVersion() throws JMSException {
    return PROVIDER_VERSION;
  }
}
