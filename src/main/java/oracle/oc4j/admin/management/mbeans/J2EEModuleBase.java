package oracle.oc4j.admin.management.mbeans;

import javax.management.MBeanNotificationInfo;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.Notification;
import javax.management.ObjectName;

import oracle.oc4j.admin.jmx.shared.deploy.NotificationUserData;
import oracle.oc4j.admin.jmx.shared.exceptions.JMXException;
import oracle.oc4j.admin.jmx.shared.exceptions.JMXRuntimeException;
import oracle.oc4j.admin.management.callbackinterfaces.J2EEModuleCallBackIf;

/**
 * A module has no state of its own. Start, stop, startRecursive, startTime and state are forwarded
 * to the MBean of the parent application, which is found by application name and server name. It
 * emits the three j2ee.state notification types listed by getNotificationInfo.
 */
public abstract class J2EEModuleBase extends J2EEDeployedObjectBase implements J2EEModule {

  //*******************************************************************************
  // private Attributes
  //*******************************************************************************
  /**
   * The name of the module.
   */
  private String moduleName_ = null;

  /**
   * The name of the parent application.
   */
  private String applicationName_ = null;

  //*******************************************************************************
  // Constructor
  //*******************************************************************************
  /**
   * Constructs...
   * @param callBackIf J2EEModuleCallBackIf instance, the parent object
   * calling back this object.
   * @param moduleName String instance containing the name of the module
   * <b>without</b> any special character. The name should be unique withing
   * the domain otherwise an exception illegalArgument is send back when the
   * method <code>getObjectName</code> is called.
   * @param applicationName String instance holding the parent application name
   * <b>without</b> any special character. The name should be unique withing
   * the domain otherwise an exception illegalArgument is send back when the
   * method <code>getObjectName</code> is called.
   * @param j2eeServerName String instance holding the J2EE server name.
   * @param domain String instance holding the MBeanServer domain.
   */
  protected J2EEModuleBase(J2EEModuleCallBackIf callBackIf, String moduleName,
    String applicationName, String j2eeServerName, String domain)
  {
    super(callBackIf, domain, j2eeServerName);

    moduleName_ = moduleName;
    applicationName_ = applicationName;
  }

  /**
   * Constructs...
   * @param callBackIf J2EEModuleCallBackIf instance, the parent object
   * calling back this object.
   * @param moduleName String instance containing the name of the module
   * <b>without</b> any special character. The name should be unique withing
   * the domain otherwise an exception illegalArgument is send back when the
   * method <code>getObjectName</code> is called.
   * @param applicationName String instance holding the parent application name
   * <b>without</b> any special character. The name should be unique withing
   * the domain otherwise an exception illegalArgument is send back when the
   * method <code>getObjectName</code> is called.
   */
  protected J2EEModuleBase(J2EEModuleCallBackIf callBackIf, String moduleName,
    String applicationName)
  {
    super(callBackIf);

    moduleName_ = moduleName;
    applicationName_ = applicationName;
  }
  //*******************************************************************************
  // Protected Methods
  //*******************************************************************************
  /**
   * Returns the module name.
   * @return String instance.
   */
  protected final String getModuleName() {
    return moduleName_;
  }

  /**
   * Returns the application name.
   * @return String instance.
   */
  protected final String getApplicationName() {
    return applicationName_;
  }

  //*******************************************************************************
  // Public Methods
  //*******************************************************************************
  /**
   * Returns the object names of the Java VM on which this J2EEModule is deployed.
   */
  public ObjectName[] getjavaVMs()
    throws JMXException
  {
    // For server "standalone" this is "*:j2eeType=JVM,J2EEServer=standalone,*". The server name is
    // used unquoted, so it must not contain characters that carry meaning in an ObjectName, such
    // as "," or "=".
    String searchPattern = "*:j2eeType=JVM,J2EEServer="+this.getJ2eeServerName()+",*";
    return getObjectNameForPattern(searchPattern);
  }

  /**
   * Describes the notifications this MBean can emit.
   * @return MBeanNotificationInfo array instance
   */
  public final MBeanNotificationInfo[] getNotificationInfo() {
    // Always a single entry covering the three state notification types.
    MBeanNotificationInfo[] notif = new MBeanNotificationInfo[1];
    String[] eventsType = new String[3];

    eventsType[0] = "j2ee.state.running";
    eventsType[1] = "j2ee.state.stopped";
    eventsType[2] = "j2ee.state.failed";

    notif[0] = new MBeanNotificationInfo(
      eventsType,
      "javax.management.Notification",
      "events triggered by the J2EEModule");

    return notif;
  }

  /**
   * {@link StateManageable#start()}.
   */
  public final void start() {
    // Any failure, including a missing parent application, becomes a "j2ee.state.failed"
    // notification whose user data carries the Throwable; nothing is thrown to the caller.
    try {
      delegateMethod("start");
    } catch (Throwable t) {
      try {
        // Every notification built here uses sequence number 0. The object name is rebuilt on each
        // getobjectName call; if it is malformed, the stack trace is printed and no notification
        // is fired.
        Notification notification = new Notification(
          "j2ee.state.failed",
          this.getobjectName(),
          0,
          "ERROR while starting: " + this.getobjectName().toString());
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
  public final void stop() {
    try {
      delegateMethod("stop");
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
  public final void startRecursive() {
    try {
      delegateMethod("startRecursive");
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
    // The parent must return a Long; any other type throws ClassCastException, and null throws
    // NullPointerException. Failures reaching the parent throw JMXRuntimeException.
    Object obj = delegateGetAttribute("startTime");
    return ((Long)obj).longValue();
  }

  /**
   * {@link StateManageable#getstate()}.
   */
  public int getstate() {
    // Same rules as getstartTime, but the parent must return an Integer.
    Object obj = delegateGetAttribute("state");
    return ((Integer)obj).intValue();
  }

  //*******************************************************************************
  // private Methods
  //*******************************************************************************
  /**
   * Operations and attributes such as state are shared with the parent
   * application, so they are delegated to the parent application MBean.
   * This method finds that parent MBean.
   * @return ObjectName instance of its parent application.
   * @throws JMXException if the applicationName_ is not correct and no parent
   *  can be found.
   */
  private final ObjectName getParentObjectName()
    throws JMXException
  {
    // For application "app1" on server "standalone" the pattern is
    // "*:j2eeType=J2EEApplication,name=app1,J2EEServer=standalone,*". Both names are inserted
    // unquoted.
    ObjectName objs[] = getObjectNameForPattern("*:j2eeType=J2EEApplication,name="+
      this.applicationName_ + ",J2EEServer=" + this.getJ2eeServerName() + ",*");

    // With several matches the first is taken, and Set order is unspecified, so application names
    // need to be unique per server.
    if (objs.length != 0) {
      return objs[0];
    } else {
      throw new JMXException("Cannot find parent application named: " +
        this.applicationName_ + " in J2EEServer: " + this.getJ2eeServerName());
    }
  }

  /**
   * Invokes an operation without arguments on the parent application MBean:
   * this MBean becomes a Delegate.
   * @param methodName String instance holding the method name to be delegated
   *  to the parent.
   * @throws JMXException wrapping anything thrown while invoking the parent.
   */
  private final void delegateMethod(String methodName)
    throws JMXException
  {
    // Arguments and signatures are empty, so only operations taking no parameters can be
    // delegated.
    Object[] params = new Object[0];
    String[] signatures = new String[0];

    String domain = this.getDomain();
    MBeanServer mbeanServer = getMBeanServer(domain);

    // The parent lookup happens inside the try, so a missing parent also surfaces as JMXException.
    // A null MBeanServer for the domain ends here as a wrapped NullPointerException.
    try {
      mbeanServer.invoke(getParentObjectName(), methodName, params, signatures);
    } catch (Throwable t) {
      throw new JMXException(t);
    }

  }

  /**
   * Reads an attribute from the parent application MBean:
   * this MBean becomes a Delegate.
   * @param attributeName String instance holding the attribute name to be delegated
   *  to the parent.
   * @throws JMXRuntimeException  can be any throwable
   */
  private final Object delegateGetAttribute(String attributeName)
    throws JMXRuntimeException
  {
    String domain = this.getDomain();
    MBeanServer mbeanServer = getMBeanServer(domain);

    // Wraps in an unchecked exception, so attribute getters such as getstate need no throws
    // clause.
    try {
      return mbeanServer.getAttribute(getParentObjectName(), attributeName);
    } catch (Throwable t) {
      throw new JMXRuntimeException(t);
    }
  }
}
