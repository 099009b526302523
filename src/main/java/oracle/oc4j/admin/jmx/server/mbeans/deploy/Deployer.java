/*
 * Starts deployment, redeployment and undeployment work for this application server, and binds web
 * modules. Each request becomes a DataSink (from a file path, an upload id or a given sink), a
 * worker comes from DeployerFactory or UnDeployerFactory, and the worker runs on a new thread so
 * the call returns at once. This object is registered as the notification handler of each worker.
 * Deploy workers are kept by id, which the path and sink variants return and cancel uses later.
 * Bind requests run synchronously through a new WebApplicationBinder.
 */
package oracle.oc4j.admin.jmx.server.mbeans.deploy;

import com.dorbevel.server.ApplicationServer;

import java.io.File;
import java.util.Hashtable;
import java.util.Map;

import javax.management.NotificationBroadcasterSupport;

import oracle.oc4j.admin.internal.DeployerException;
import oracle.oc4j.admin.internal.DeployerFactory;
import oracle.oc4j.admin.internal.DeployerIF;
import oracle.oc4j.admin.internal.DeployerNotificationHandlerIF;
import oracle.oc4j.admin.internal.UnDeployerFactory;
import oracle.oc4j.admin.internal.UnDeployerIF;
import oracle.oc4j.admin.internal.UploaderStateKeeper;
import oracle.oc4j.admin.internal.WebApplicationBinder;
import oracle.oc4j.admin.jmx.shared.util.DataSink;
import oracle.oc4j.admin.management.shared.SharedModuleType;

/**
 * Deployer implementaion.
 */
public class Deployer extends NotificationBroadcasterSupport 
  implements DeployerMBean, DeployerNotificationHandlerIF {

  private ApplicationServer _appServer;
  /**
   * Maps each id from DeployerIF.getId to its deploy worker; this class only adds entries, in
   * internalDeploy. Hashtable rejects a null key, so a null id would fail on put.
   */
  private Hashtable _internalDeployers;

  public Deployer(ApplicationServer appServer) {
    // A null server is refused here, so every later factory and binder call gets a real server.
    if (appServer == null) throw new IllegalArgumentException("Deployer constructor: Application Server is null!");
    _appServer = appServer;
    _internalDeployers = new Hashtable();
  }

  /**
   * The deploy id is not returned by the upload-id variants, unlike the path and sink ones, so
   * their caller cannot pass it to cancel.
   */
  public void deploy(Integer uploadID, String deploymentName, Map deploymentOptions, SharedModuleType moduleType) throws DeployerException {
    boolean isRedeploy = false;
    deployFromId(uploadID, deploymentName, deploymentOptions, moduleType, isRedeploy);
  }

  public Integer deploy(String filePath, String deploymentName, Map deploymentOptions, SharedModuleType moduleType) throws DeployerException {
    boolean isRedeploy = false;
    DataSink ds = new DataSink(filePath);
    return internalDeploy(ds, deploymentName, deploymentOptions, moduleType, isRedeploy);
  }

  public Integer deploy(DataSink ds, String deploymentName, Map deploymentOptions, SharedModuleType moduleType) throws DeployerException {
    boolean isRedeploy = false;
    return internalDeploy(ds, deploymentName, deploymentOptions, moduleType, isRedeploy);
  }

  public void redeploy(Integer uploadID, String deploymentName, Map deploymentOptions, SharedModuleType moduleType) throws DeployerException {
    boolean isRedeploy = true;
    deployFromId(uploadID, deploymentName, deploymentOptions, moduleType, isRedeploy);
  }

  public Integer redeploy(String filePath, String deploymentName, Map deploymentOptions, SharedModuleType moduleType) throws DeployerException {
    boolean isRedeploy = true;
    DataSink ds = new DataSink(filePath);
    return internalDeploy(ds, deploymentName, deploymentOptions, moduleType, isRedeploy);
  }

  public Integer redeploy(DataSink ds, String deploymentName, Map deploymentOptions, SharedModuleType moduleType) throws DeployerException {
    boolean isRedeploy = true;
    return internalDeploy(ds, deploymentName, deploymentOptions, moduleType, isRedeploy);
  }

  public void undeploy(String deploymentName, boolean isRar) throws DeployerException {
    // Any value other than true is undeployed as an EAR.
    SharedModuleType moduleType = isRar ? SharedModuleType.RAR : 
                                  SharedModuleType.EAR;
    UnDeployerIF undeployer = UnDeployerFactory.getInstance(_appServer, deploymentName, moduleType);
    // The handler is attached before the thread starts, so events from the very start of execution
    // reach this object.
    undeployer.addNotificationHandler(this);

    // the actual undeployment runs on its own thread
    DeployerRunnable runnable = new DeployerRunnable(undeployer);
    Thread undeployThread = new Thread(runnable);

    // Returns before undeployment finishes, and the worker is not stored, so an undeployment
    // cannot be cancelled.
    undeployThread.start();
  }

  public void bindWebApp(String appName, String web_bundle_name) throws DeployerException {
    WebApplicationBinder wab = new WebApplicationBinder(_appServer);
    wab.bindWebApp(appName, web_bundle_name);

  }

  public void bindWebApp(String appName, String web_bundle_name, String webAppName, String virtualServer) throws DeployerException {
    WebApplicationBinder wab = new WebApplicationBinder(_appServer);
    wab.bindWebApp(appName, web_bundle_name, webAppName, virtualServer);
  }

  public void cancel(Integer id) throws DeployerException {
    // Only deployments started through internalDeploy can be found; an unknown id throws a
    // DeployerException.
    DeployerIF deployer = (DeployerIF)_internalDeployers.get(id);
    if (deployer == null) throw new DeployerException("cancel(): unable to find id "+id);

    deployer.cancel();
  }

  private void deployFromId(Integer id, String deploymentName, Map deploymentOptions, SharedModuleType moduleType, boolean isRedeploy) throws DeployerException {
    // The upload id must already have a File state; if getState gives null, getAbsolutePath throws
    // a NullPointerException.
    File file = (File)UploaderStateKeeper.getState(id);
    DataSink ds = new DataSink(file.getAbsolutePath());
    // The upload id travels with the sink to the deploy worker.
    ds.setUploadId(id);
    internalDeploy(ds, deploymentName, deploymentOptions, moduleType, isRedeploy);
  }

  private Integer internalDeploy(DataSink ds, String deploymentName, Map deploymentOptions, SharedModuleType moduleType, boolean isRedeploy) throws DeployerException {

    DeployerIF deployer = DeployerFactory.getInstance(_appServer, ds, deploymentName, moduleType, deploymentOptions);

    deployer.addNotificationHandler(this);
    Integer deployId = deployer.getId();
    // Stored before the thread starts so that cancel can find the worker as soon as the id is
    // returned.
    _internalDeployers.put(deployId, deployer);

    // the actual deployment runs on its own thread
    DeployerRunnable runnable = new DeployerRunnable(deployer, isRedeploy);
    Thread deployThread = new Thread(runnable);

    // A DeployerException from the worker is caught inside DeployerRunnable and never reaches this
    // caller.
    deployThread.start();

    return deployId;
  }
}
