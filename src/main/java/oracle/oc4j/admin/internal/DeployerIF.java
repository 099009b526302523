package oracle.oc4j.admin.internal;

import java.util.Map;

/**
 *  An interface for the deployer that will operate on the given <code>DataSink</code> objects.
 *
 */
public interface DeployerIF {
  /**
   *  An integer representing the unique id of this operation. This is especially useful for upload.
   */
  public Integer getId();


  /**
   *  The actual execute implementation for the deployer
   *
   * @param  isReDeploy indicates this is a re-deploy or 'full' deploy.
   * @return    a Map containing all return values for this invocation.
   *
   * @exception  DeployerException
   */
  public Map execute(boolean isReDeploy) throws DeployerException;


  /**
   *  adds a new <code>DeployerNotificationHandlerIF</code> to the current notification handlers for this
   *  deploy-operation.
   *
   * @param  handler    the DeployerNotificationHandlerIF to be added.
   */
  public void addNotificationHandler(DeployerNotificationHandlerIF handler);


  /**
   *  cancel this deploy operation.
   *
   * @exception  DeployerException
   *
   */
  public void cancel() throws DeployerException;

}
