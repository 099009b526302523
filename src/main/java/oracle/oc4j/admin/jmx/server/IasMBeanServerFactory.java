package oracle.oc4j.admin.jmx.server;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;

import oracle.oc4j.admin.jmx.server.mbeans.Tester;
import oracle.oc4j.admin.jmx.shared.Debug;
import oracle.oc4j.admin.jmx.shared.exceptions.JMXRuntimeException;
import oracle.oc4j.admin.management.mbeans.J2EEDomain;
import oracle.oc4j.admin.management.mbeans.J2EEManagedObjectBase;

/**
 * Provides a singleton MBeanServer for the "ias" domain for a VM
 * on this machine.
 */
public class IasMBeanServerFactory {

  /**
   * Local reference to the singleton MBeanServer
   */
  private static MBeanServer singletonMBeanServer_ = null;

  /**
   * Set only after the server exists and the system MBeans are registered. A failed init leaves it
   * false.
   */
  private static volatile boolean initFlag_ = false;

  /**
   * Gets the singleton instance MBeanServer for the "ias" domain
   * for the current JVM.
   *
   * @return the ias domain MBeanServer.
   */

  public static MBeanServer getMBeanServer() {
    // Fast path without the lock; init() re-checks the flag under the lock so only one thread
    // creates the server.
    if (!initFlag_) init();
    return singletonMBeanServer_;
  }

  /**
   *  Initialize and register the MBeanServer
   */
  private static synchronized void init() {
    if (initFlag_) return;
    if (Debug.isDebug())
      Debug.log ("Creating MBeanServer for domain ias");

    // When the builder property set by Oc4jMBeanServerFactory is in effect, Oc4jMBeanServerBuilder
    // returns its single "ias" server here.
    singletonMBeanServer_ =
      MBeanServerFactory.createMBeanServer ("ias");

    // Register this MBeanServer with base class.
    J2EEManagedObjectBase.registerMBeanServer("ias",
      singletonMBeanServer_);

    registerSystemMBeans (singletonMBeanServer_);
    initFlag_ = true;
  }

  // Registers the 'system' level MBeans: the TesterMBean and the
  // J2EEDomain MBean.
  private static void registerSystemMBeans (MBeanServer mbeanServer) {
    try {
      if (Debug.isDebug())
          Debug.log ("Registering TesterMBean with ias MBeanServer");
      Tester testMBean = new Tester();
      mbeanServer .registerMBean (testMBean, Tester.MBeanTesterName);
      
      if (Debug.isDebug())
          Debug.log ("Registering the J2EEDomain MBean with MBeanServer");
      J2EEDomain domainMBean = new J2EEDomain ("ias");
      mbeanServer.registerMBean (domainMBean, domainMBean.getobjectName());
    } catch (Exception e) {
      if (Debug.isDebug()) Debug.log(e);
      // Registration failures become unchecked, and initFlag_ stays false.
      throw new JMXRuntimeException (e, "Nested Exception: JMX " +
                                          "MBeanServer initialization error");
    }
  }
}
