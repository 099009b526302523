/*
 * Represents an application client module as a managed bean. Each constructor passes the callback
 * and names to J2EEModuleBase and keeps the callback. It then sets a key-property object name
 * built from the module, application and server names read back from the base.
 */
package oracle.oc4j.admin.management.mbeans;

import oracle.oc4j.admin.management.callbackinterfaces.AppClientModuleCallBackIf;

/**
 * Represents
 * AppClientModule
 *
 */
public class AppClientModule extends J2EEModuleBase implements AppClientModuleMBean
{

  AppClientModuleCallBackIf callBackIf_ = null;

  // Constructors
  public AppClientModule(AppClientModuleCallBackIf callBackIf
                    ,String j2eeAppName
                    ,String j2eeSeverName
                    ,String moduleName
                    ,String domain)
  {
    super(callBackIf, moduleName, j2eeAppName
    ,j2eeSeverName, domain);

    callBackIf_ = callBackIf;

    // The names come from the base getters rather than from the arguments, so this call must come
    // after super has stored them. The string starts with ':' and holds no domain text.
    setBaseObjectName(
    ":j2eeType=AppClientModule"
    + ",name=" + getModuleName()
    + ",J2EEApplication="  + getApplicationName()
    + ",J2EEServer=" + getJ2eeServerName()
                     );

  }

  public AppClientModule(AppClientModuleCallBackIf callBackIf
                    ,String j2eeAppName
                    ,String moduleName)
  {
    super(callBackIf, moduleName, j2eeAppName);

    callBackIf_ = callBackIf;

    setBaseObjectName(
    ":j2eeType=AppClientModule"
    + ",name=" + getModuleName()
    + ",J2EEApplication="  + getApplicationName()
    + ",J2EEServer=" + getJ2eeServerName()
                     );

  }



}
