package oracle.oc4j.admin.jmx.server.mbeans;

import java.text.ParseException;
import java.util.Hashtable;
import java.util.Vector;

import javax.management.MBeanNotificationInfo;
import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.ObjectName;

import oracle.oc4j.admin.jmx.server.BroadcasterBase;
import oracle.oc4j.admin.jmx.server.Oc4jMBeanServerFactory;
import oracle.oc4j.admin.jmx.shared.util.ObjectNameFactory;
import oracle.oc4j.admin.management.mbeans.J2EEApplication;
import oracle.oc4j.admin.management.mbeans.WebModule;

/**
 * Test MBean whose count is kept between 0 and the threshold; crossing either bound sends a
 * notification of a type listed in getNotificationInfo.
 */
public class Tester extends BroadcasterBase implements TesterMBean {

  public static ObjectName MBeanTesterName = null;

  static {
    try {
      // Any exception here is swallowed and leaves the name null, and that name is the source of
      // every notification this class sends.
      MBeanTesterName = new ObjectName(":Test=TesterMBean");
    } catch (Exception e) {}
  }

  private int count_ = 0;
  private int threshold_ = 0;

  public Tester() {
    super();
  }

  /**
   *  define an operation that could be invoked through the jmx layer
   */
  public void fireEvent() {
    // The type string must stay in the list returned by getNotificationInfo. The sequence number
    // is always 0.
    Notification event =
      new Notification(
             "fireEvent.called"
            ,MBeanTesterName
            ,0
            ,"Method fireEvent called"
          );
    triggerEvent(event);
  }

  /**
   *  define an manageable attribute that could be set or get through jmx layer
   */
  public void setCount(Integer count) {
    // A null argument throws NullPointerException. The value is not checked against the threshold,
    // so a count above it is pulled down by the next increment.
    count_ = count.intValue();
  }

  /**
   *  define an manageable attribute that could be set or get through jmx layer
   */
  public Integer getCount() {
    return new Integer(count_);
  }

  /**
   *  define an manageable attribute that could be set or get through jmx layer
   */
  public void setThreshold(Integer threshold) {
    threshold_ = threshold.intValue();
  }

  /**
   *  define an manageable attribute that could be set or get through jmx layer
   */
  public Integer getThreshold() {
    return new Integer(threshold_);
  }

  /**
   *  increment the internal count by the given value
   */
  public Integer increment(Integer howMuch) {
    int incr = howMuch.intValue();
    int newCount = count_ + incr;
    // check if reach threshold
    if (newCount >= threshold_) {
      Notification event =
        new Notification(
             "threshold.upper.reached"
            ,MBeanTesterName
            ,0
            ,"Count threshold upper limit reached"
          );
      // The event goes out before count_ changes.
      triggerEvent(event);
      count_ = threshold_;
    }
    else
      count_ = newCount;

    return new Integer(count_);
  }

  /**
   *  increment the internal count by one
   */
  public Integer increment() {
    return increment(new Integer(1));
  }

  /**
   *  decrement the internal count by the given value
   */
  public Integer decrement(Integer howMuch) {
    int dcr = howMuch.intValue();
    int newCount = count_ - dcr;
    // check if reach threshold
    if (newCount <= 0) {
      Notification event =
        new Notification(
             "threshold.lower.reached"
            ,MBeanTesterName
            ,0
            ,"Count threshold lower limit reached"
          );
      triggerEvent(event);
      count_ = 0;
    }
    else
      count_ = newCount;

    return new Integer(count_);
  }

  /**
   *  decrement the internal count by one
   */
  public Integer decrement() {
    return decrement(new Integer(1));
  }

  /**
   *  control serialization mechanism
   */
  public Vector checkSerialization(Hashtable hashtable, String text, Integer number) {
    // The Vector holds the three arguments in call order, nulls included.
    Vector vector = new Vector();
    vector.add(hashtable);
    vector.add(text);
    vector.add(number);
    return vector;
  }

  /**
   *  test method that throw an exception and let's see how it is chained
   *  into the mbean viewer client
   */
  public void throwException() throws ParseException {
    // The error offset of 10 is carried in the exception.
    throw new ParseException("TEST EXCEPTION", 10);
  }

  /**
   *  test method that throw a runtime exception and let's see how it is chained
   *  into the mbean viewer client
   */
  public void throwRuntimeException() {
    throw new RuntimeException("TEST EXCEPTION");
  }

  /**
   *  register a temporary J2EEApplication MBean using the given parameter
   */
  public void registerApplication(String appName) throws Exception {
    MBeanServer mbeanServ = Oc4jMBeanServerFactory.getMBeanServer();

    // create a J2EEApplication mbean for the given application
    J2EEApplication j2eeApp = new J2EEApplication(null, appName);
    mbeanServ.registerMBean(j2eeApp, j2eeApp.getobjectName());
  }

  /**
   *  unregister a temporary J2EEApplication MBean using the given parameter
   */
  public void unregisterApplication(String appName) throws Exception {
    MBeanServer mbeanServ = Oc4jMBeanServerFactory.getMBeanServer();

    // The name is built by hand and must match the one the J2EEApplication took in
    // registerApplication, or unregisterMBean finds nothing. An appName containing ',', '=' or ':'
    // makes an invalid ObjectName.
    ObjectName app =
      ObjectNameFactory.create(
          "oc4j:j2eeType=J2EEApplication,name="
        + appName
        + ",J2EEServer=" 
        + "standalone"
      );
    mbeanServ.unregisterMBean(app);
  }

  /**
   *  register a temporary WebModule MBean using the given parameter
   */
  public void registerWebModule(String moduleName, String appName) throws Exception {
    MBeanServer mbeanServ = Oc4jMBeanServerFactory.getMBeanServer();

    // create a WebModule MBean for the <application,webApp> pair
    WebModule webModule = new WebModule(null, appName,moduleName);
    mbeanServ.registerMBean(webModule, webModule.getobjectName());
  }

  /**
   *  unregister a temporary WebModule MBean using the given parameter
   */
  public void unregisterWebModule(String moduleName, String appName) throws Exception {
    MBeanServer mbeanServ = Oc4jMBeanServerFactory.getMBeanServer();

    // The name must match the WebModule registered by registerWebModule for the same pair of
    // names.
    ObjectName mod =
      ObjectNameFactory.create(
          "oc4j:j2eeType=WebModule,name="
        + moduleName
        + ",J2EEApplication="
        + appName
        + ",J2EEServer=" 
        + "standalone"
      );

    mbeanServ.unregisterMBean(mod);
  }

  /**
   *  define the broadcaster MBeanInfo.
   */
  public MBeanNotificationInfo[] getNotificationInfo() {
    MBeanNotificationInfo[] notif = new MBeanNotificationInfo[1];
    // Keep these in step with the type strings used in fireEvent, increment and decrement.
    String[] eventsType = new String[3];
    eventsType[0] = "fireEvent.called";
    eventsType[1] = "threshold.upper.reached";
    eventsType[2] = "threshold.lower.reached";
    notif[0] =
      new MBeanNotificationInfo(
               eventsType
              ,"javax.management.Notification"
              ,"events triggered by the MBeanTester"
            );

    return notif;
  }
}
