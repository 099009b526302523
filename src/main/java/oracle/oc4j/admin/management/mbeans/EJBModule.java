/*
 * Represents an EJB module as a managed bean, named from its module, application and server like
 * AppClientModule. getejbs finds the module's beans by querying four name patterns, one per bean
 * kind. It merges the answers into one array in a fixed order: entity, stateful, stateless, then
 * message-driven.
 */
package oracle.oc4j.admin.management.mbeans;

import javax.management.ObjectName;

import oracle.oc4j.admin.jmx.shared.exceptions.JMXException;
import oracle.oc4j.admin.management.callbackinterfaces.EJBModuleCallBackIf;

/**
 * Represents
 * EJBModule
 *
 */

public class EJBModule extends J2EEModuleBase
implements EJBModuleMBean
{

  EJBModuleCallBackIf callBackIf_ = null;

  // Constructors
  public EJBModule(EJBModuleCallBackIf callBackIf
                    ,String j2eeAppName
                    ,String j2eeSeverName
                    ,String moduleName
                    ,String domain)
  {
    super(callBackIf, moduleName, j2eeAppName
    ,j2eeSeverName, domain);

    callBackIf_ = callBackIf;

    setBaseObjectName(
    ":j2eeType=EJBModule"
    + ",name=" + getModuleName()
    + ",J2EEApplication="  + getApplicationName()
    + ",J2EEServer=" + getJ2eeServerName()
                     );


  }

  public EJBModule(EJBModuleCallBackIf callBackIf
                    ,String j2eeAppName
                    ,String moduleName)
  {
    super(callBackIf, moduleName, j2eeAppName);

    callBackIf_ = callBackIf;

    setBaseObjectName(
    ":j2eeType=EJBModule"
    + ",name=" + getModuleName()
    + ",J2EEApplication="  + getApplicationName()
    + ",J2EEServer=" + getJ2eeServerName()
                     );

  }

  public ObjectName[] getejbs()
  throws JMXException
  {
    ObjectName[][] res = new ObjectName[4][];
    ObjectName[] ret = null;

    int resCount = 0;
    // Each pattern uses '*' for any domain and ends in ',*' so names with further key properties
    // still match. The EJBModule, J2EEApplication and J2EEServer values tie a bean to this module.
    String entityPattern =
    "*:j2eeType=EntityBean,EJBModule=" + getModuleName()
    + ",J2EEApplication=" + getApplicationName()
    + ",J2EEServer=" + getJ2eeServerName()
    + ",*"
    ;
    res[0] = this.getObjectNameForPattern(entityPattern);



    String statefulSessionPattern =
    "*:j2eeType=StatefulSessionBean,EJBModule=" + getModuleName()
    + ",J2EEApplication=" + getApplicationName()
    + ",J2EEServer=" + getJ2eeServerName()
    + ",*"
    ;
    res[1] = this.getObjectNameForPattern(statefulSessionPattern);

    String statelessSessionPattern =
    "*:j2eeType=StatelessSessionBean,EJBModule=" + getModuleName()
    + ",J2EEApplication=" + getApplicationName()
    + ",J2EEServer=" + getJ2eeServerName()
    + ",*"
    ;
    res[2] =  this.getObjectNameForPattern(statelessSessionPattern);

    String messageDrivenPattern =
    "*:j2eeType=MessageDrivenBean,EJBModule=" + getModuleName()
    + ",J2EEApplication=" + getApplicationName()
    + ",J2EEServer=" + getJ2eeServerName()
    + ",*"
    ;
    res[3] =  this.getObjectNameForPattern(messageDrivenPattern);

    int cur =0;
    // Have to create the return object and populate it
    // with the object names of all four bean types.
    for(int i = 0; i < 4;i++) {
      // A pattern lookup may come back null. Such slots are skipped in both the counting pass and
      // the copying pass.
      if(res[i] != null)
      {
        resCount += res[i].length;
      }
    }

    // Sizing first lets the copy fill an exact array. For example, 2 entity beans, null stateful,
    // 0 stateless and 1 message-driven give resCount 3 and the result [entity1, entity2, mdb1].
    // With no matches the result is an empty array, not null.
    ret = new ObjectName[resCount];
    for(int i = 0; i < 4;i++) {
      if(res[i] != null)
      {
        for(int j =0;j < res[i].length;j++)
        {
          ret[cur++] =res[i][j];
        }
      }

    }
    return ret;
  }

}
