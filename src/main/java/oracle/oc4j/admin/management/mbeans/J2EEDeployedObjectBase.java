/*
 * Base for deployed objects. It keeps a callback and answers both deployment descriptor queries by
 * asking it. The same callback goes to the state-managing superclass only when it also implements
 * StateManageable; otherwise that superclass receives null.
 */
package oracle.oc4j.admin.management.mbeans;

import oracle.oc4j.admin.management.callbackinterfaces.J2EEDeployedObjectCallBackIf;

/**
 * J2EEDeployedObjectBase
 *
 */

public abstract class  J2EEDeployedObjectBase extends J2EEStateManageableObjectBase
                        implements J2EEDeployedObject
{

  private J2EEDeployedObjectCallBackIf callBackIf_ = null;

  // Constructors
  protected J2EEDeployedObjectBase(J2EEDeployedObjectCallBackIf callBackIf
                ,String domain
                ,String j2eeServerName)
  {
    // The instanceof test stops the cast from throwing ClassCastException for callbacks without
    // state support.
    super((StateManageable)(callBackIf  instanceof StateManageable
             ? callBackIf : null)
          ,domain, j2eeServerName);

      callBackIf_ = callBackIf;
  }

  protected J2EEDeployedObjectBase(J2EEDeployedObjectCallBackIf callBackIf)
  {
    super((StateManageable)(callBackIf  instanceof StateManageable
             ? callBackIf : null));

    callBackIf_ = callBackIf;
  }

  protected final J2EEDeployedObjectCallBackIf getJ2EEDeployedObjectCallBackIf()
  {
    return callBackIf_;
  }

  // Impl J2EE Deployed Object interface
  /**
   * returns the deploy descriptor
   *
   * @return deployment descriptor
   *
   */
  public String getdeploymentDescriptor()
  {

    // Reads the callback through the getter, the same path subclasses use to reach the stored
    // object.
    return getJ2EEDeployedObjectCallBackIf().getdeploymentDescriptor();
  }

  /**
   * returns the proprietary deploy descriptor
   *
   * @return proprietary deployment descriptor
   *
   */
  public String getproprietaryDeploymentDescriptor()
  {
    return getJ2EEDeployedObjectCallBackIf().getproprietaryDeploymentDescriptor();
  }

}
