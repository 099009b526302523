package oracle.oc4j.admin.management.callbackinterfaces;

/**
 * What a deployed object (an application or a module) tells its managed object: the text of its
 * standard and of its proprietary deployment descriptor.
 */
public interface J2EEDeployedObjectCallBackIf
{
  public String getdeploymentDescriptor();

  public String getproprietaryDeploymentDescriptor();
}
