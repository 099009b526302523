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
import oracle.oc4j.admin.jmx.shared.util.ObjectNameFactory;

/** Класс JMX обектов работающих по модели Manage-Event */
public abstract class J2EEStateManageableObjectBase extends J2EEServerDependentObjectBase
  implements J2EEStateManageableObject {

  /**
   * Each instance owns its own broadcaster, so listeners added to this MBean hear only the
   * notifications it fires.
   */
  private BroadcasterDelegate broadcasterDelegate_ = null;
  /**
   * The callback does the real start, stop and state work. It must be non-null before start, stop,
   * startRecursive, getstartTime or getstate is called, because they use it without a null check.
   */
  private StateManageable callBackIf_ = null;

  /** При создании объекта в конструктор передается интерфейс для обратных 
   * вызовов методов объекта.
   */
  protected J2EEStateManageableObjectBase(StateManageable callBack,
                                          String domain, 
                                          String j2eeSeverName) {
    super(domain, j2eeSeverName);
    broadcasterDelegate_ = new BroadcasterDelegate();
    callBackIf_ = callBack;
  }

  /** При создании объекта в конструктор передается интерфейс для обратных 
   * вызовов методов объекта.
   */
  protected J2EEStateManageableObjectBase(StateManageable callBack) {
    // This constructor leaves domain and server name to the parent's no-argument constructor.
    broadcasterDelegate_ = new BroadcasterDelegate();
    callBackIf_ = callBack;
  }

  /** Возвращает интерфейс для обратных вызовов методов объекта.
   * @return интерфейс
   */
  private StateManageable getStateManageableCallBackInterface() {
    return callBackIf_; 
  }

  /**
   * The J2EEServer MBean representing the server that controls 
   * the lifecycle of this instance.
   */
  public final ObjectName getserver()
  throws MalformedObjectNameException {
    // Domain and server name are used unquoted. Domain "d" and server "s" give
    // "d:j2eeType=J2EEServer,name=s". The server name must therefore already be a legal ObjectName
    // value.
    return ObjectNameFactory.create(getDomain() +
                                    ":j2eeType=J2EEServer,name=" +
                                    getJ2eeServerName());
  }

  /**
   * All MBeans must expose whether they are state manageable.  
   */
  public boolean getstateManageable() {
    return true;
  }

  /**
   * All MBeans must expose whether they are event providers.  
   */
  public boolean geteventProvider() {
    return true;
  }

  /**
   * The method that adds the listener of JMX Notifications.  
   */
  public final void addNotificationListener(NotificationListener listener, 
                                            NotificationFilter filter, 
                                            Object handback)
  throws IllegalArgumentException {
    // Final, so subclasses cannot bypass the per-instance broadcaster. fireEvent reaches only
    // listeners added through this method.
    broadcasterDelegate_.addNotificationListener(listener, filter, handback);
  }

  /**
   * The method that removes the listener of JMX Notifications.  
   */
  public final void removeNotificationListener(NotificationListener listener)
  throws ListenerNotFoundException {
    broadcasterDelegate_.removeNotificationListener(listener);
  }

  /**
   * The method that fires the JMX Notifications.  
   */
  public final void fireEvent(Notification event) {
    broadcasterDelegate_.fireEvent(event);
  }

  /**
   * Returns the MBeanNotificationInfo description of notifications emitted.  
   * by MBean.
   * @return MBeanNotificationInfo of MBean notifications.
   */
  public MBeanNotificationInfo[] getNotificationInfo() {

    // Declares exactly the three types that start, stop and startRecursive emit. A new
    // notification type must also be listed here for JMX clients to see it declared.
    MBeanNotificationInfo[] notif = new MBeanNotificationInfo[1];
    String[] eventsType = new String[3];
    eventsType[0] = "j2ee.state.running";
    eventsType[1] = "j2ee.state.stopped";
    eventsType[2] = "j2ee.state.failed";
    notif[0] = new MBeanNotificationInfo(eventsType, 
                      "javax.management.Notification", 
                      "events triggered by the State Manageable MBean");
    return notif;

  }

  /**
   * ObjectManageable required method.
   */
  public void start() {

    try {

      // Any Throwable from the callback is caught, Errors included. The caller gets a notification
      // instead of an exception.
      getStateManageableCallBackInterface().start();
    } catch (Throwable t) {
      try {
        // The failed notification carries the Throwable in its user data. The sequence number is
        // always 0, so listeners cannot order notifications by it.
        Notification notification = new Notification("j2ee.state.failed", 
                                                     getobjectName(), 0L,
                                                     "ERROR while starting: " + 
                                                     getobjectName().toString());
        NotificationUserData userData = 
          new NotificationUserData(getobjectName(), t);
        notification.setUserData(userData);
        fireEvent(notification);
      } catch (MalformedObjectNameException e) {
        //ignore
        e.printStackTrace();
      }
      return;
    }

    // OK now can tell the world about it
    try {
      Notification notification = new Notification("j2ee.state.running", 
                                                   getobjectName(), 0L,
                                                   "Start completed for: " + 
                                                   getobjectName().toString());
      NotificationUserData userData = 
        new NotificationUserData(getobjectName(), 100);
      notification.setUserData(userData);
      fireEvent(notification);
    } catch (MalformedObjectNameException e) {
      e.printStackTrace();
      //ignore
    }

  }

  /**
   * ObjectManageable required method.
   */
  public void stop() {

    try {
      getStateManageableCallBackInterface().stop();
    } catch (Throwable t) {
      try {
        Notification notification = new Notification("j2ee.state.failed", 
                                                     getobjectName(), 0L,
                                                     "ERROR while "+
                                                     "stoping: " + 
                                                     getobjectName().toString());
        NotificationUserData userData = 
          new NotificationUserData(getobjectName(), t);
        notification.setUserData(userData);
        fireEvent(notification);
      } catch (MalformedObjectNameException e) {
        //ignore
        e.printStackTrace();
      }
      return;
    }

    // OK now can tell the world about it
    try {
      // Stop completion uses j2ee.state.stopped, one of the three types declared in
      // getNotificationInfo.
      Notification notification = new Notification("j2ee.state.stopped", 
                                                   getobjectName(), 0L,
                                                   "Stop completed for: " + 
                                                   getobjectName().toString());
      NotificationUserData userData = 
        new NotificationUserData(getobjectName(), 100);
      notification.setUserData(userData);
      fireEvent(notification);
    } catch (MalformedObjectNameException e) {
      e.printStackTrace();
      //ignore
    }

  }

  /**
   * ObjectManageable required method.
   */
  public void startRecursive() {
    try {
      // Same pattern as start, but the callback starts recursively. Success is reported with the
      // same j2ee.state.running type as a plain start.
      getStateManageableCallBackInterface().startRecursive();
    } catch (Throwable t) {
      try {

        Notification notification = new Notification("j2ee.state.failed", 
                                                     getobjectName(), 0L,
                                                     "ERROR while "+
                                                     "starting recursively: " + 
                                                     getobjectName().toString());
        NotificationUserData userData = 
          new NotificationUserData(getobjectName(), t);
        notification.setUserData(userData);
        fireEvent(notification);
      } catch (MalformedObjectNameException e) {
        //ignore
        e.printStackTrace();
      }
      return;
    }

    // OK now can tell the world about it
    try {
      Notification notification = new Notification("j2ee.state.running", 
                                                   getobjectName(), 0L,
                                                   "Start recursive completed for: " + 
                                                   getobjectName().toString());
      NotificationUserData userData = 
        new NotificationUserData(getobjectName(), 100);
      notification.setUserData(userData);
      fireEvent(notification);
    } catch (MalformedObjectNameException e) {
      e.printStackTrace();
      //ignore
    }

  }

  /**
   * The start time in milliseconds, as reported by the callback interface.
   */
  public long getstartTime() {
    return getStateManageableCallBackInterface().getstartTime();
  }

  /**
   * ObjectManageable required method.
   * J2EE Management State Model.
   */
  public int getstate() {
    return getStateManageableCallBackInterface().getstate();
  }
}
