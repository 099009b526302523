/*
 * Exposes a web site as a state-manageable MBean: start, stop and state go through the callback
 * handed to the base class, while descriptor and display name are read from the same callback
 * through its own typed field. Each constructor sets the object name key list from the site and
 * server names.
 */
package oracle.oc4j.admin.management.mbeans;

import oracle.oc4j.admin.management.callbackinterfaces.J2EEWebSiteCallBackIf;

/** Класс для управляюших MBeans представляющих web-приложения */
public class J2EEWebSite extends J2EEStateManageableObjectBase
  implements J2EEWebSiteMBean {

  private String name_ = null;
  /**
   * Same object as the base's callback, typed to reach the web-site getters.
   */
  private J2EEWebSiteCallBackIf callBackIf_ = null;

  public J2EEWebSite(J2EEWebSiteCallBackIf callBackIf,
                     String domain, 
                     String j2eeWebSiteName, 
                     String j2eeSeverName) {
    
    super(callBackIf, domain, j2eeSeverName);
    this.callBackIf_ = callBackIf;
    this.name_ = j2eeWebSiteName;

    setBaseObjectName(":j2eeType=J2EEWebSite,name=" + name_ + 
                      ",J2EEServer=" + j2eeSeverName);
    
  }

  public J2EEWebSite(J2EEWebSiteCallBackIf callBackIf, 
                     String j2eeWebSiteName) {
    
    super(callBackIf);
    this.callBackIf_ = callBackIf;
    this.name_ = j2eeWebSiteName;

    // This constructor receives no server name, so it uses getJ2eeServerName().
    setBaseObjectName(":j2eeType=J2EEWebSite,name=" + name_ + 
                      ",J2EEServer=" + getJ2eeServerName());
    
  }

  public String getdescriptor() {
    return callBackIf_.getdescriptor();
  }

  public String getdisplayName() {
    return callBackIf_.getdisplayName();
  }

}
