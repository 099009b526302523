package oracle.oc4j.admin.jmx.server.mbeans.deploy;

import java.util.Map;

import oracle.oc4j.admin.internal.DeployerException;
import oracle.oc4j.admin.management.shared.SharedModuleType;

/**
 * This MBean is designed to provide you deployment service.
 */
public interface DeployerMBean {
  /**
   * Initiate a deployment.
   */
  public void deploy(Integer uploadID, String deploymentName, Map deploymentOptions, SharedModuleType moduleType) throws DeployerException;

  /**
   * Initiate a deployment.
   */
  public Integer deploy(String filePath, String deploymentName, Map deploymentOptions, SharedModuleType moduleType) throws DeployerException;

  /**
   * Initiate a redeployment.
   */
  public void redeploy(Integer uploadID, String deploymentName, Map deploymentOptions, SharedModuleType moduleType) throws DeployerException;

  /**
   * Initiate a redeployment.
   */
  public Integer redeploy(String filePath, String deploymentName, Map deploymentOptions, SharedModuleType moduleType) throws DeployerException;

  /**
   * Initiate an undeployment.
   */
  public void undeploy(String deploymentName, boolean isRar) throws DeployerException;

  /**
   * Bind the Webmodule URL.
   */
  public void bindWebApp(String appName, String moduleURL) throws DeployerException;

  /**
   * Bind the Webmodule URL.
   */
  public void bindWebApp(String appName, String module, String newUrl, String virtualServer) throws DeployerException;

  /**
   * Cancel a deployment operation.
   */
  public void cancel(Integer id) throws DeployerException;
}
