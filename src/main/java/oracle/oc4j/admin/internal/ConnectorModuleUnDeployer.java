/*
 * Removes a deployed connector module from the server's default application. The module is taken
 * out of the archive's configuration, its managed objects are unregistered and the connector list
 * is stored; then the directory under the connector path and the installation directory from the
 * deployment context are deleted. Any failure surfaces as a DeployerException. The ObjectName has
 * the same form ConnectorModuleDeployer uses, so listeners see both operations under one target.
 */
package oracle.oc4j.admin.internal;

import com.dorbevel.naming.ContextUtils;
import com.dorbevel.server.Application;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.administration.ManagedObjects;
import com.dorbevel.server.deployment.ConnectorModule;
import com.dorbevel.server.deployment.EnterpriseArchive;
import com.dorbevel.util.ExtendedFile;

import java.io.File;
import java.io.IOException;

import javax.management.ObjectName;
import javax.naming.Context;

import oracle.oc4j.admin.jmx.shared.util.ObjectNameFactory;

public class ConnectorModuleUnDeployer extends UnDeployerBase {
  /**
   *  Construct a connector module undeployer
   *
   * @param appServer the application server on which the connector is to be undeployed
   * @param deploymentName a String representing deployment name of the connector module
   */
  public ConnectorModuleUnDeployer(final ApplicationServer appServer, final String deploymentName) {
    super(appServer, deploymentName);
  }


  protected void doUndeploy() throws DeployerException {
    final Application application = _appServer.getDefaultApplication();
    if (application == null) {
      throw new DeployerException("Default application is not found!");
    }
    try {
      final EnterpriseArchive archive = (EnterpriseArchive) application.getConfig();
      // remove deployed RA
      final ConnectorModule module = archive.getConnectorModuleByName(_deploymentName);
      // A name with no registered module fails here, before anything is changed.
      if (module == null) {
        throw new DeployerException("Unable to find resource adapter with deployment name '"
            + _deploymentName + "'");
      }
      archive.removeConnectorModule(module);
      ManagedObjects.unregisterConnector(application, _deploymentName);
      // The configuration is stored before any file is deleted, so a failure in the removals below
      // still leaves the module unregistered.
      archive.storeConnectors();
      File resourceAdapterDir = null;
      try {
        final String connectorsPath = _appServer.getConfig().getConnectorDirectory();
        resourceAdapterDir = new File(connectorsPath, _deploymentName);
        // Rejects names that resolve outside the connector path; for example "../x" canonicalizes
        // to a sibling of that directory.
        if (!isBelow(new File(connectorsPath), resourceAdapterDir)) {
          throw new DeployerException("Invalid deployment name '" + _deploymentName + "'");
        }
        ExtendedFile.recursiveRemove(resourceAdapterDir);
      } catch (Exception e) {
        throw new DeployerException(e, "Unable to remove "
                + resourceAdapterDir.getAbsolutePath() + " : "
                + e.getMessage());
      }
      // remove all deployed files
      File oc4jRAInstallDir = null;
      try {
        final Context context = ContextUtils.getContext(
            archive.getDeploymentContext(), _deploymentName, false);
        oc4jRAInstallDir = ContextUtils.getFile(context, true);
        ExtendedFile.recursiveRemove(oc4jRAInstallDir);
      } catch (Exception e) {
        // The deployment name appears in the message when the failure came before the directory
        // was resolved.
        throw new DeployerException(e, "Unable to remove "
                + (oc4jRAInstallDir == null ? _deploymentName : oc4jRAInstallDir.getAbsolutePath()) + " : "
                + e.getMessage());
      }
    } catch (DeployerException e) {
      // Rethrown unwrapped, with its stack trace reset to this point; other exceptions, such as a
      // failed cast of the configuration, are wrapped below.
      throw (DeployerException) e.fillInStackTrace();
    } catch (Exception e) {
      throw new DeployerException(e);
    }
  }


  private static boolean isBelow(final File base, final File file) throws IOException {
    final String basePath = base.getCanonicalPath();
    // The trailing separator keeps a sibling that shares the prefix, such as connectorsX beside
    // connectors, from passing. A path that resolves to the base itself fails as well.
    final String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
    return file.getCanonicalPath().startsWith(prefix);
  }


  protected Object getNotificationSource() {
    return "Connector Module UnDeployer";
  }


  protected ObjectName getTargetObjectName() {
    return ObjectNameFactory.create("oc4j:j2eeType=ResourceAdapterModule,name="
            + _deploymentName + ",J2EEApplication=default,J2EEServer="
            + "standalone");
  }
}
