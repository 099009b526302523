/*
 * Exposes one J2EE server as a JMX MBean whose ObjectName is the domain followed by
 * ":j2eeType=J2EEServer,name=" and the server name. Its collection attributes query the
 * MBeanServer that registerMBeanServer associated with this object's domain, using wildcard
 * patterns keyed on J2EEServer=serverName_, so that association must exist before any of them is
 * read. Start, stop and startRecursive are carried out by the callback object, and their outcome
 * is announced as j2ee.state notifications to listeners added with addNotificationListener. Start
 * time and state are read directly from the same callback.
 */
package oracle.oc4j.admin.management.mbeans;

import javax.management.ListenerNotFoundException;
import javax.management.MBeanNotificationInfo;
import javax.management.MalformedObjectNameException;
import javax.management.Notification;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;

import oracle.oc4j.admin.jmx.server.BroadcasterDelegate;
import oracle.oc4j.admin.jmx.shared.deploy.NotificationUserData;
import oracle.oc4j.admin.jmx.shared.exceptions.JMXException;
import oracle.oc4j.admin.management.callbackinterfaces.J2EEServerCallBackIf;

public class J2EEServer extends J2EEManagedObjectBase implements J2EEServerMBean {


  //*******************************************************************************
  // Private Attributes
  //*******************************************************************************

  /**
   * The name of this J2EE server.
   */
  private String serverName_ = null;

  /**
   * Dispatches the notifications to the registered listeners.
   */
  private BroadcasterDelegate broadcasterDelegate_ = null;

  /**
   * Call back interface
   */
  private J2EEServerCallBackIf callBackIf_ = null;

//*******************************************************************************
// Constructor(s) and class initializer(s)
//*******************************************************************************
  /**
   * Constructs a J2EEServer MBean.
   * @param callBackIf call back interface handling the state operations.
   * @param serverName String instance holding the server name.
   * @param domainName String instance holding the domain name.
   */
  public J2EEServer(J2EEServerCallBackIf callBackIf, String serverName, String domainName) {
    // Stores the domain in the base class, which getobjectName and every pattern query use to pick
    // the MBeanServer registered for it.
    super(domainName); 
      
    serverName_ = serverName;
    callBackIf_ = callBackIf;
    // Each server owns its own broadcaster, so listeners added here receive only this server's
    // state notifications.
    broadcasterDelegate_ = new BroadcasterDelegate();

    // The base name starts with a colon because getobjectName prepends the domain: for domain
    // "oc4j" and server "s1" the result is "oc4j:j2eeType=J2EEServer,name=s1".
    setBaseObjectName(":j2eeType=J2EEServer,name="+serverName_);
  }

  /**
   * Constructs a local J2EEServer.
   */
  public J2EEServer(J2EEServerCallBackIf callBackIf) {
    // Uses the same "oc4j" domain and "standalone" server name as the no-argument constructors of
    // J2EEManagedObjectBase and J2EEServerDependentObjectBase, so objects built with those
    // defaults match this server's J2EEServer=standalone queries.
    super("oc4j");

    serverName_ = "standalone"; 
    callBackIf_ = callBackIf;
    broadcasterDelegate_ = new BroadcasterDelegate();

    setBaseObjectName(":j2eeType=J2EEServer,name="+serverName_);
  }


//*******************************************************************************
// Public Method(s)
//*******************************************************************************
  /**
   * Returns the modules and applications deployed on this server.
   * @return ObjectName[] instance
   */
  public ObjectName[] getdeployedObjects()
    throws JMXException
  {
    // One slot per deployed-object type; the result is flattened below in the order EJB,
    // application client, web and resource adapter modules, then applications, and the loop bounds
    // of 5 must grow with this array.
    ObjectName[][] deplObjs = new ObjectName[5][];
    String ejbModulePattern = "*:j2eeType=EJBModule,J2EEServer="+serverName_+",*";
    // The domain part of each pattern is a wildcard, so the query on this domain's MBeanServer
    // matches names in any of its domains, and the trailing ",*" admits extra keys beyond j2eeType
    // and J2EEServer. A failing query throws JMXException and aborts the whole call.
    deplObjs[0] = getObjectNameForPattern(ejbModulePattern);

    String appClModulePattern = "*:j2eeType=AppClientModule,J2EEServer="+serverName_ + ",*";
    deplObjs[1] = getObjectNameForPattern(appClModulePattern);

    String webModulePattern = "*:j2eeType=WebModule,J2EEServer="+serverName_ + ",*";
    deplObjs[2] = getObjectNameForPattern(webModulePattern);

    String resourceModulePattern = "*:j2eeType=ResourceAdapterModule,J2EEServer="+serverName_ + ",*";
    deplObjs[3] = getObjectNameForPattern(resourceModulePattern);

    String applicationPattern = "*:j2eeType=J2EEApplication,J2EEServer="+serverName_ + ",*";
    deplObjs[4] = getObjectNameForPattern(applicationPattern);

    // First pass sizes the result so it can be allocated exactly: 2 EJB modules, 0 client, 3 web,
    // 0 adapter and 1 application give 6.
    int moduleCount = 0;
    for (int i=0; i < 5; i++) {
      if (deplObjs[i] != null) {
        moduleCount += deplObjs[i].length;
      }
    }

    ObjectName[] res = new ObjectName[moduleCount];
    int c = 0;
    // Second pass copies each slot in index order, so c ends equal to moduleCount; with nothing
    // deployed the result is an empty array, not null.
    for (int i=0; i < 5; i++) {
      if (deplObjs[i] != null) {
        for (int j=0; j < deplObjs[i].length; j++) {
          res[c++] = deplObjs[i][j];
        }
      }
    }

    return res;
  }


  /**
   * Returns the resources registered in this server.
   * @return ObjectName[] instance
   */
  public ObjectName[] getresources()
    throws JMXException
  {
    // Eight resource types, combined by the same count-then-copy scheme as getdeployedObjects;
    // adding a type means growing this array and both loop bounds of 8 together.
    ObjectName[][] resObjs = new ObjectName[8][];

    String jdbcResourcePattern = "*:j2eeType=JDBCResource,J2EEServer="+serverName_+",*";
    resObjs[0] = getObjectNameForPattern(jdbcResourcePattern);

    String jndiResourcePattern = "*:j2eeType=JNDIResource,J2EEServer="+serverName_+",*";
    resObjs[1] = getObjectNameForPattern(jndiResourcePattern);

    String javaMailResourcePattern = "*:j2eeType=JavaMailResource,J2EEServer="+serverName_+",*";
    resObjs[2] = getObjectNameForPattern(javaMailResourcePattern);

    String jtaResourcePattern = "*:j2eeType=JTAResource,J2EEServer="+serverName_+",*";
    resObjs[3] = getObjectNameForPattern(jtaResourcePattern);

    String jmsResourcePattern = "*:j2eeType=JMSResource,J2EEServer="+serverName_+",*";
    resObjs[4] = getObjectNameForPattern(jmsResourcePattern);

    String rmiIIOPResourcePattern = "*:j2eeType=RMIIIOPResource,J2EEServer="+serverName_+",*";
    resObjs[5] = getObjectNameForPattern(rmiIIOPResourcePattern);

    String URLResourcePattern = "*:j2eeType=URLResource,J2EEServer="+serverName_+",*";
    resObjs[6] = getObjectNameForPattern(URLResourcePattern);

    String jcaResourcePattern = "*:j2eeType=JCAResource,J2EEServer="+serverName_+",*";
    resObjs[7] = getObjectNameForPattern(jcaResourcePattern);


    // Total across all eight queries, for example 1 JDBC and 2 JNDI resources and nothing else
    // give a 3-element result ordered JDBC first.
    int resCount = 0;
    for (int i=0; i < 8; i++) {
      if (resObjs[i] != null) {
        resCount += resObjs[i].length;
      }
    }

    ObjectName[] res = new ObjectName[resCount];
    int c = 0;
    for (int i=0; i < 8; i++) {
      if (resObjs[i] != null) {
        for (int j=0; j < resObjs[i].length; j++) {
          res[c++] = resObjs[i][j];
        }
      }
    }

    return res;
  }

  /**
   * Returns the JVMs of this server.
   * @return ObjectName[] instance
   */
  public ObjectName[] getjavaVMs()
    throws JMXException
  {
    // Same pattern that J2EEModuleBase.getjavaVMs builds from its server name, so a module and the
    // server it names report the same JVMs.
    return getObjectNameForPattern("*:j2eeType=JVM,J2EEServer="+serverName_+",*");
  }

  /**
   * Returns the web sites of this server.
   * @return ObjectName[] instance
   */
  public ObjectName[] getj2eeWebSites()
    throws JMXException
  {
    // Web sites are found the same way, by j2eeType=J2EEWebSite and this server's name in any
    // domain.
    return getObjectNameForPattern("*:j2eeType=J2EEWebSite,J2EEServer="+serverName_+",*");
  }

  /**
   * Returns the server vendor.
   * @return String instance holding the vendor name.
   */
  public String getserverVendor() {
    // Fixed literal; nothing is read from the running server.
    return "Oracle Corp.";
  }

  /**
   * Returns the server version.
   * @return String instance
   */
  public String getserverVersion() {
    // Fixed literal, so it changes only when this line is edited.
    return "10.1.2.0.2";
  }

  /**
   * Returns the callBackInterface.
   * @return StateManageable instance.
   */
  private final StateManageable getStateManageableCallBackInterface() {
    // The callback is used through its StateManageable view; start, stop, startRecursive,
    // getstartTime and getstate all go through here.
    return callBackIf_;
  }

  /**
   * Checks if the MBean implements StateManageable interface.
   * @return boolean value
   */
  public final boolean getstateManageable() {
    // Overrides the base value of false and is final, so subclasses keep advertising the state
    // operations implemented below.
    return true;
  }

  /**
   * Checks if the MBeans can fire events.
   * @return boolean value
   */
  public final boolean geteventProvider() {
    // Overrides the base value of false; the state methods below emit their notifications through
    // broadcasterDelegate_.
    return true;
  }

//*******************************************************************************
// implementations for broadcaster
//*******************************************************************************

  /**
   * Registers a notification listener.
   * @param listener NotificationListener instance
   * @param filter NotificationFilter instance
   * @param handback Object instance
   * @throws java.lang.IllegalArgumentException
   */
  public final void addNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback)
    throws IllegalArgumentException
  {
    // Listeners, filters and handbacks are kept by the delegate, which fireEvent later uses to
    // dispatch.
    broadcasterDelegate_.addNotificationListener(listener, filter, handback);
  }

  /**
   * Removes a notification listener.
   * @param listener NotificationListener instance
   * @throws javax.management.ListenerNotFoundException
   */
  public final void removeNotificationListener(NotificationListener listener)
    throws ListenerNotFoundException
  {
    broadcasterDelegate_.removeNotificationListener(listener);
  }

  /**
   * Fires an event
   * @param event Notification
   */
  public final void fireEvent(Notification event) {
    // Public, so code outside this class can also push notifications to this server's listeners.
    broadcasterDelegate_.fireEvent(event);
  }

//*******************************************************************************
// implementations for stateManageable events
//*******************************************************************************
  /**
   * Describes the notifications this MBean can emit.
   * @return MBeanNotificationInfo array
   */
  public MBeanNotificationInfo[] getNotificationInfo() {
    // One descriptor listing exactly the three types the state methods fire; keep it in step with
    // any type added to them.
    MBeanNotificationInfo[] notif = new MBeanNotificationInfo[1];
    String[] eventsType = new String[3];

    eventsType[0] = "j2ee.state.running";
    eventsType[1] = "j2ee.state.stopped";
    eventsType[2] = "j2ee.state.failed";

    notif[0] = new MBeanNotificationInfo(
      eventsType,
      "javax.management.Notification",
      "events triggered by the State Manageable MBean");

    return notif;
  }


//*******************************************************************************
// implementations for stateManageable attributes
//*******************************************************************************
  /**
   * {@link StateManageable#start()}.
   */
  public void start() {
    try {
      // Any Throwable from the callback, errors included, is caught, so start never throws to the
      // JMX caller and a failure shows up only as a notification.
      getStateManageableCallBackInterface().start();
    } catch (Throwable t) {
      try {
        // The failure notification carries the throwable in its NotificationUserData, and its
        // sequence number is always 0.
        Notification notification = new Notification(
          "j2ee.state.failed",
          this.getobjectName(),
          0,
          "ERROR while starting: " + this.getobjectName().toString());
        NotificationUserData userData = new NotificationUserData(this.getobjectName(), t);
        notification.setUserData(userData);
        this.fireEvent(notification);
      } catch (MalformedObjectNameException e) {
        // When the ObjectName cannot be built, nothing is fired and only the stack trace is
        // printed.
        e.printStackTrace();
      }
      // Returning here keeps the success notification from also being fired after a failure.
      return;
    }

    try {
      // Reached only when the callback returned normally; announces j2ee.state.running with the
      // value 100 in the user data.
      Notification notification = new Notification(
        "j2ee.state.running",
        this.getobjectName(),
        0,
        "Start completed for: " + this.getobjectName().toString());
      NotificationUserData userData = new NotificationUserData(this.getobjectName(), 100);
      notification.setUserData(userData);
      this.fireEvent(notification);
    } catch (MalformedObjectNameException e) {
      e.printStackTrace();
    }
  }

  /**
   * {@link StateManageable#stop()}.
   */
  public void stop() {
    try {
      // Same structure as start: a throwable becomes j2ee.state.failed, normal return becomes
      // j2ee.state.stopped.
      getStateManageableCallBackInterface().stop();
    } catch (Throwable t) {
      try {
        Notification notification = new Notification(
          "j2ee.state.failed",
          this.getobjectName(),
          0,
          "ERROR while stoping: " + this.getobjectName().toString());
        NotificationUserData userData = new NotificationUserData(this.getobjectName(), t);
        notification.setUserData(userData);
        this.fireEvent(notification);
      } catch (MalformedObjectNameException e) {
        e.printStackTrace();
      }
      return;
    }

    try {
      Notification notification = new Notification(
        "j2ee.state.stopped",
        this.getobjectName(),
        0,
        "Stop completed for: " + this.getobjectName().toString());
      NotificationUserData userData = new NotificationUserData(this.getobjectName(), 100);
      notification.setUserData(userData);
      this.fireEvent(notification);
    } catch (MalformedObjectNameException e) {
      e.printStackTrace();
    }

  }

  /**
   * {@link StateManageable#startRecursive()}.
   */
  public void startRecursive() {
    try {
      // On success this fires the same j2ee.state.running type as start, so listeners can tell the
      // two apart only by the message text.
      getStateManageableCallBackInterface().startRecursive();
    } catch (Throwable t) {
      try {
        Notification notification = new Notification(
          "j2ee.state.failed",
          this.getobjectName(),
          0,
          "ERROR while starting recursively: " + this.getobjectName().toString());
        NotificationUserData userData = new NotificationUserData(this.getobjectName(), t);
        notification.setUserData(userData);
        this.fireEvent(notification);
      } catch (MalformedObjectNameException e) {
        e.printStackTrace();
      }
      return;
    }

    try {
      Notification notification = new Notification(
        "j2ee.state.running",
        this.getobjectName(),
        0,
        "Start recursive completed for: " + this.getobjectName().toString());
        NotificationUserData userData = new NotificationUserData(this.getobjectName(), 100);
        notification.setUserData(userData);
      this.fireEvent(notification);
    } catch (MalformedObjectNameException e) {
      e.printStackTrace();
    }
  }

  /**
   * {@link StateManageable#getstartTime()}.
   */
  public long getstartTime() {
    // Unlike the three operations above, the reads catch nothing, so an exception from the
    // callback reaches the caller.
    return getStateManageableCallBackInterface().getstartTime();
  }

  /**
   * {@link StateManageable#getstate()}.
   */
  public int getstate() {
    // Value comes straight from the callback; reading it fires no notification.
    return getStateManageableCallBackInterface().getstate();
  }

}
