package oracle.oc4j.admin.jmx.server;

import com.dorbevel.server.Application;
import com.dorbevel.server.ContextContainer;
import com.dorbevel.server.ThreadState;

import javax.management.MBeanServer;
import javax.management.MBeanServerBuilder;
import javax.management.MBeanServerDelegate;
import javax.naming.NamingException;

import oracle.oc4j.admin.jmx.shared.UserMBeanServer;
import oracle.oc4j.admin.jmx.shared.exceptions.JMXRuntimeException;

/**
 * The MBeanServer factory that is used to create multiple isolated
 * MBeanServers for OC4J. This factory is used to create this object when a
 * MBeanServer creation is requested using javax.management.MBeanServerFactory.
 * The 'javax.management.builder.initial' system property need to be set to this
 * class name in order for this implementation to be used.
 *
 */

public class Oc4jMBeanServerBuilder extends MBeanServerBuilder {

  /**
   * Local reference to the singleton MBeanServer
   */
  private static MBeanServer singletonOC4JMBeanServer_ = null;
  /**
   * One server per domain, held statically so every builder instance hands out the same one.
   */
  private static MBeanServer singletonIASMBeanServer_ = null;

  /**
   * This method is used with Methods of MBeanServerFactory.
   */
  public synchronized MBeanServer newMBeanServer(String defaultDomain,
                                                 MBeanServer outer,
                                                 MBeanServerDelegate delegate) {
    
    MBeanServer returnMBeanServer = null;
    
    // Either return the singleton OC4JMBeanServer for "oc4j" domain OR
    // the singleton MBeanServer for "ias" domain

    if ("oc4j".equals(defaultDomain)) {
      // Later requests for "oc4j" or "ias" return the existing server and ignore the new outer and
      // delegate.
      if (singletonOC4JMBeanServer_ != null)
        return singletonOC4JMBeanServer_;
      singletonOC4JMBeanServer_ =
        super.newMBeanServer("oc4j", outer, delegate);
      returnMBeanServer = singletonOC4JMBeanServer_;
    } else if ("ias".equals(defaultDomain)) {
      if (singletonIASMBeanServer_ != null)
        return singletonIASMBeanServer_;
      singletonIASMBeanServer_ =
        super.newMBeanServer("ias", outer, delegate);
      returnMBeanServer = singletonIASMBeanServer_;
    } else {
      // Are we running in a Container or from Admin ?

      // Is Container Managed ?
      ThreadState threadState =  com.dorbevel.server.ThreadState.getCurrentState();
      // Any other domain name, including null, ends up here. Outside an application context the
      // oc4j singleton is returned, which is null if "oc4j" has not been created yet.
      if (threadState == null) {
        // admin internal usage or not initialized yet
        return singletonOC4JMBeanServer_; 
      }

      ContextContainer ctxContainer = threadState.getContextContainer(); 
      if (ctxContainer == null) {
        return singletonOC4JMBeanServer_;
      }

      Application app = null;
      try {
        app =  ctxContainer.getApplication(); 
      } catch (NamingException e) {
        // A naming failure while resolving the application is rethrown unchecked.
        throw new JMXRuntimeException( e);
      }

      if (app == null) {
        // Not in a Container ?
        return singletonOC4JMBeanServer_;
      }
      // A new wrapper is built on every call; defaultDomain is not used for it.
      returnMBeanServer = new UserMBeanServer (app.getName(),
                                               singletonOC4JMBeanServer_);
    }

    return returnMBeanServer;
  }

  /**
   * Creates the default MBeanServerDelegate.
   */
  public MBeanServerDelegate newMBeanServerDelegate() {
    return super.newMBeanServerDelegate();
  }
  
}
