package oracle.oc4j.admin.jmx.server;

import com.dorbevel.server.Application;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

import oracle.oc4j.admin.jmx.server.mbeans.Tester;
import oracle.oc4j.admin.jmx.shared.Debug;
import oracle.oc4j.admin.jmx.shared.UserMBeanServer;
import oracle.oc4j.admin.jmx.shared.exceptions.JMXRuntimeException;
import oracle.oc4j.admin.management.mbeans.J2EEDomain;
import oracle.oc4j.admin.management.mbeans.J2EEManagedObjectBase;
import oracle.oc4j.admin.management.mbeans.proprietary.DeploymentManagerProxy;
import oracle.oc4j.admin.management.shared.Constant;

/**
 * Provides a singleton MBeanServer for the "oc4j" domain for a VM
 * on this machine. It also registers the DeploymentManagerProxy.
 */
public class Oc4jMBeanServerFactory {

  /**
   * Local reference to the singleton MBeanServer
   */
  private static MBeanServer singletonMBeanServer_ = null;

  /**
   * Set only after the server exists and the system MBeans are registered, so a failed init leaves
   * it false.
   */
  private static volatile boolean initFlag_ = false;

  /**
   * Gets the singleton instance MBeanServer 
   * for the current JVM.
   * @return the OC4J MBeanServer
   */

  public static MBeanServer getMBeanServer() {
    // Fast path without the lock; init() re-checks the flag under the lock.
    if (!initFlag_) init();
    return singletonMBeanServer_;
  }

  /**
   * Gets the User MBeanServer
   * for the current JVM.
   * @return the User OC4J UserMbeanServer
   */

  public static MBeanServer getUserMBeanServer(Application app) {
    // A new wrapper is built per call; app must not be null. Calling getMBeanServer() runs init if
    // needed.
    return new UserMBeanServer (app.getName(),getMBeanServer());
  }

  /**
   *  Initialize and register the MBeanServer
   */
  private static synchronized void init() {
    if (initFlag_) return;

    // Set the System property
    System.setProperty ("javax.management.builder.initial",
                        "oracle.oc4j.admin.jmx.server.Oc4jMBeanServerBuilder");
    
    // The builder property must be set before createMBeanServer so the factory uses
    // Oc4jMBeanServerBuilder. The property is process-wide, so later createMBeanServer calls,
    // including for "ias", go through it too.
    if (Debug.isDebug())
      Debug.log ("Creating MBeanServer for domain oc4j");

    singletonMBeanServer_ =
      MBeanServerFactory.createMBeanServer ("oc4j");

    // Register this MBeanServer with base class.
    J2EEManagedObjectBase.registerMBeanServer("oc4j",
      singletonMBeanServer_);

    registerSystemMBeans (singletonMBeanServer_);
    
    initFlag_ = true;
  }

  // This creates the Proxy for the OC4J
  // It create the TesterMBean used for OC4J MBeanServer test 
  // It also create the J2EEDomain MBean
  private static void registerSystemMBeans (MBeanServer mbeanServer) {
    try {
      // Register it for testing
      if (Debug.isDebug())
        Debug.log ("Registering TesterMBean with MBeanServer");
      Tester testMBean = new Tester();
      mbeanServer.registerMBean (testMBean, Tester.MBeanTesterName);

      if (Debug.isDebug())
        Debug.log ("Registering the J2EEDomain MBean with MBeanServer");
      J2EEDomain domainMBean = new J2EEDomain ();
      mbeanServer.registerMBean (domainMBean, domainMBean.getobjectName());

      // The proxy is given the same server it is registered in.
      DeploymentManagerProxy deploymentManagerProxy =
        new DeploymentManagerProxy (mbeanServer);
      
      mbeanServer.registerMBean(deploymentManagerProxy,
                                    Constant.deploymentManagerProxyObjectName);

    } catch (Exception e) {
      if (Debug.isDebug()) Debug.log(e);
      // Any registration failure aborts init unchecked, and initFlag_ stays false.
      throw new JMXRuntimeException (e, "Nested Exception: JMX " +
                                          "MBeanServer initialization error");
    }
  }

  /**
   * This method is used to dynamically register MBeans, replacing any
   * MBean already registered under the same name.
   * @param object to register.
   * @param name object Name.
   */
  public static ObjectInstance registerMBean (Object object,
                                              ObjectName name) {
    MBeanServer oc4jMBeanServer = getMBeanServer();
    try {
      // If already there - remove it
      if (oc4jMBeanServer.isRegistered (name)) {
        // Replace semantics. The check and unregister are not atomic, so concurrent changes
        // surface as InstanceNotFoundException or InstanceAlreadyExistsException, both rethrown
        // unchecked.
        oc4jMBeanServer.unregisterMBean (name);
      }
      return oc4jMBeanServer.registerMBean (object,name);
    } catch (MBeanRegistrationException e) {
      throw new JMXRuntimeException (e);
    } catch (InstanceAlreadyExistsException e) {
      throw new JMXRuntimeException (e);
    } catch (NotCompliantMBeanException e) {
      throw new JMXRuntimeException (e);
    } catch (InstanceNotFoundException e) {
      throw new JMXRuntimeException (e);
    }
  }


  /**
   * This method is used to dynamically unregister MBeans.
   * @param name object Name.
   */
  public static void unregisterMBean (ObjectName name) {
    MBeanServer oc4jMBeanServer = getMBeanServer();
    try {
      // remove it
      if (oc4jMBeanServer.isRegistered (name)) {
        oc4jMBeanServer.unregisterMBean (name);
      }
    } catch (MBeanRegistrationException e) {
      throw new JMXRuntimeException (e);
    } catch (InstanceNotFoundException e) {
      throw new JMXRuntimeException (e);
    }
  }

}
