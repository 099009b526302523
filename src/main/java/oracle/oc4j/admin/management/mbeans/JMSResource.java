package oracle.oc4j.admin.management.mbeans;

import oracle.oc4j.admin.management.callbackinterfaces.JMSResourceCallBackIf;

/** Класс для управляюших MBeans представляющих JMSResource объекты */
public class JMSResource extends J2EEResourceBase
 implements JMSResourceMBean {

  /**
   * Every getter delegates to this callback, which both constructors take. A null callback makes
   * each getter throw NullPointerException.
   */
  private JMSResourceCallBackIf callBack_ = null;

  /**
   * Construct a new JMSResource Bean
   * @param j2eeServerName The Name of the parent J2EEServer.
   * @param name           The Name of the Resource
   * @param   domain - домен
   */
  public JMSResource(JMSResourceCallBackIf callBack, String domain,
                     String j2eeServerName, String name) {
    super(domain, j2eeServerName, name);
    this.callBack_ = callBack;

    setBaseObjectName(":j2eeType=JMSResource" +
                      ",name=" + name +
                      ",J2EEServer=" + j2eeServerName);

  }

  public JMSResource(JMSResourceCallBackIf callBack,
                     String name) {
    super(name);
    this.callBack_ = callBack;

    // The server name comes from the parent's default, since none is passed. The resource name
    // goes in unquoted, so it must already be a legal ObjectName value.
    setBaseObjectName(":j2eeType=JMSResource" +
                      ",name=" + name +
                      ",J2EEServer=" + getJ2eeServerName());

  }


  /**
   * The jndi location of the Resource.
   *
   */
  public final String getLocation() {
    return callBack_.getLocation();
  }

  /**
   * The name of the Resource.
   */
  public final String getResourceName() {
    return callBack_.getResourceName();
  }

  /**
   * The description of the Resource.
   */
  public final String getDescription() {
    return callBack_.getDescription();
  }

  /**
   * indicates if this resource is of type Queue
   */
  public final boolean isQueue() {
    return callBack_.isQueue();
  }

  /**
   * indicates if this resource is of type Topic
    */
  public final boolean isTopic() {
    return callBack_.isTopic();
  }
}
