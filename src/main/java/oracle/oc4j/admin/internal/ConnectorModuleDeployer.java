package oracle.oc4j.admin.internal;

import com.dorbevel.server.Application;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.deployment.ConnectorModule;
import com.dorbevel.server.deployment.EnterpriseArchive;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.management.ObjectName;

import oracle.oc4j.admin.jmx.shared.util.DataSink;
import oracle.oc4j.admin.jmx.shared.util.ObjectNameFactory;
import oracle.oc4j.admin.management.shared.SharedModuleType;

/**
 *  ConnectorModuleDeployer is used to handle the deployment of a connector module
 *
 * @see oracle.oc4j.admin.internal.DeployerBase
 *
 */

public class ConnectorModuleDeployer extends oracle.oc4j.admin.internal.DeployerBase {
  /**
   *  Creates a new connector module deployer with the specified parameters.
   *
   * @param  appServer the application server on which the connector module is to be deployed
   * @param  sink the DataSink from <code>InternalDeploy</code>
   * @param  deploymentName a String representing deployment name of the connector module
   * @param  extraParams a Map containing additional parameters
   */
  public ConnectorModuleDeployer(final ApplicationServer appServer, final DataSink sink,
      final String deploymentName, final Map extraParams) {
    // Registers this deployment under a state id before any work starts, so the id is valid for
    // cancel() right after construction.
    super(appServer, sink, deploymentName, extraParams);
  }


  /**
   * Order matters: the previous module must be removed before its directory is reused, and files
   * must be in place before the config loads them.
   */
  protected void doDeploy(final boolean isReDeploy) throws DeployerException {
    initVars();
    undeployPrevious();
    initFiles();
    updateConfig();
  }


  /**
   * Runs only when this deployment got as far as registering the module in the archive; an earlier
   * failure leaves nothing of this deployment to roll back, and a previous deployment still
   * registered is kept.
   */
  protected void undo() {
    if (!_moduleAdded || _archive == null || _archive.getConnectorModuleByName(_deploymentName) == null) {
      return;
    }
    try {
      final ConnectorModuleUnDeployer undeployer = new ConnectorModuleUnDeployer(_appServer, _deploymentName);
      undeployer.execute();
    } catch (Exception e) {
      System.err.println("WARNING: unable to undo the deployment for connector " + _deploymentName + " : "
          + e.getMessage());
    }
  }


  protected Object getNotificationSource() {
    return "Connector Module Deployer";
  }


  /**
   * Always targets the default application on the standalone server, matching the default
   * application used in initVars().
   */
  protected ObjectName getTargetObjectName() {
    return ObjectNameFactory.create("oc4j:j2eeType=ResourceAdapterModule,name="
            + _deploymentName
            + ",J2EEApplication=default,J2EEServer=" + "standalone");
  }


  private void initVars() throws DeployerException {
    try {
      _application = _appServer.getDefaultApplication();
      if (_application == null) {
        throw new DeployerException("Default application is not found!");
      }
      _archive = (EnterpriseArchive) _application.getConfig();
      if (_archive == null) {
        throw new DeployerException("EnterpriseArchive for default application is not found!");
      }
      // For example, a deployment named "myra" gives the archive file name "myra" plus the RAR
      // extension of the module type.
      _rarFileName = _deploymentName + SharedModuleType.RAR.getModuleExtention();
      // create a connector module
      final String nativeLibPath = getParam("nativeLibPath");
      // Only the exact, case-sensitive string "true" grants all permissions; anything else,
      // including a missing parameter, means false.
      final boolean grantAllPermissions = "true".equals(getParam("grantAllPermissions"));
      _module = new ConnectorModule(_rarFileName, _deploymentName, grantAllPermissions);
      if (nativeLibPath != null) {
        _module.setNativeLibraryPath(nativeLibPath);
      }
    } catch (DeployerException de) {
      // Resets the stack trace so the rethrown exception's trace starts here.
      throw (DeployerException) de.fillInStackTrace();
    } catch (Exception e) {
      throw new DeployerException(e);
    }
  }


  /**
   * A failed undeploy of the previous version is only logged and deployment goes on, so the old
   * directory may still exist when initFiles() runs.
   */
  private void undeployPrevious() {
    if (_archive.getConnectorModuleByName(_deploymentName) == null) {
      sendNotification("No previous deployment for connector " + _deploymentName);
      return;
    }
    try {
      sendNotification("Undeploy previous deployment");
      final ConnectorModuleUnDeployer undeployer = new ConnectorModuleUnDeployer(_appServer,
          _deploymentName);
      undeployer.execute();
    } catch (Exception e) {
      System.err.println("WARNING: unable to undeploy the previous deployment for connector " + _deploymentName
          + " : " + e.getMessage());
    }
  }


  private void initFiles() throws DeployerException {
    try {
      // create the directory to place data if required
      final String connectorsPath = _appServer.getConfig().getConnectorDirectory();
      final File dir = new File(connectorsPath + File.separator + _deploymentName);
      // Rejects names whose canonical path escapes the connector directory, such as names
      // containing "..".
      if (!isBelow(new File(connectorsPath), dir)) {
        throw new DeployerException("Invalid deployment name '" + _deploymentName + "'");
      }
      if (dir.exists()) {
        if (!dir.isDirectory()) {
          throw new DeployerException(dir.getName() + " is not a directory. Try another -deploymentName value");
        } else {
          // An existing directory is reused with a warning rather than treated as an error.
          System.err.println("WARNING: directory " + dir.getName() + " should not exist! Previous undeployment maybe unsuccessful!");
        }
      } else if (!dir.mkdir()) {
        throw new DeployerException("Cannot create directory " + dir.getName());
      }
      // copy data to the connector directory
      final File dest = new File(dir, _rarFileName);
      sendNotification("Copy files to " + dest.getAbsolutePath());
      // The sink's data ends up as the archive file inside the per-deployment directory.
      _sink.copyOrMoveTo(dest);
    } catch (Exception e) {
      throw new DeployerException(e);
    }
  }


  /**
   * True only if the canonical path of file lies strictly below base. The separator is appended
   * first, so with base "/srv/conn" the prefix is "/srv/conn/": "/srv/conn/ra" passes, while
   * "/srv/connX/ra" and "/srv/conn" itself fail.
   */
  private static boolean isBelow(final File base, final File file) throws IOException {
    final String basePath = base.getCanonicalPath();
    final String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
    return file.getCanonicalPath().startsWith(prefix);
  }


  private void updateConfig() throws DeployerException {
    try {
      // add module to the application config
      _archive.addModule(_module, true);
      _moduleAdded = true;
      _archive.storeConnectors();
      // The extra parameter keyed by the archive file name is passed through here, and is null
      // when absent.
      final List connectorArchives = _application.loadConnectors(_archive, getParam(_rarFileName), _module.getName());
      _application.initConnectors(connectorArchives);
    } catch (Exception e) {
      throw new DeployerException(e);
    }
  }


  private Application _application;
  private EnterpriseArchive _archive;
  private String _rarFileName;
  private ConnectorModule _module;
  private boolean _moduleAdded;
}
