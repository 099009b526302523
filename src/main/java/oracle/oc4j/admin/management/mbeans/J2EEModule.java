package oracle.oc4j.admin.management.mbeans;

import javax.management.ObjectName;

import oracle.oc4j.admin.jmx.shared.exceptions.JMXException;

/**
 * A deployed module. As a JMX attribute, getjavaVMs is exposed as "javaVMs".
 */
public interface J2EEModule extends J2EEDeployedObject {

  //*******************************************************************************
  // Public Methods
  //*******************************************************************************
  /**
   * Returns the object names of the Java VM on which this J2EEModule is deployed.
   */
  public ObjectName[] getjavaVMs()
    throws JMXException;



}
