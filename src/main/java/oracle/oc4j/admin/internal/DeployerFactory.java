package oracle.oc4j.admin.internal;

import com.dorbevel.server.ApplicationServer;

import java.io.File;
import java.util.Map;

import oracle.oc4j.admin.jmx.shared.util.DataSink;
import oracle.oc4j.admin.jmx.shared.util.EarFileUtils;
import oracle.oc4j.admin.management.shared.SharedModuleType;

/**
 *  A DeployerFactory returns an instance of a DeployerIF based on the specific type of module
 *  that is to be deployed.  There are 3 different paths that are possible:
 *
 *    <ol>
 *
 *    <li> if the module is an "ear", the <code>ApplicationDeployer</code> is used
 *
 *    <li> if the module is a resource adapter ("rar"), the <code>ConnectorModuleDeployer</code> is used
 *
 *    <li> any other module is wrapped into an ear file which is then deployed with the
 *    <code>ApplicationDeployer</code>; a web archive ("war") requires a context root.
 *
 *    </ol>
 *
 * @see oracle.oc4j.admin.internal.ApplicationDeployer
 *
 */
public class DeployerFactory {
  /**
   *  This is the static method that returns the deployer the implements the execute() method.
   *
   * @param  server the ApplicationServer on which the application is being deployed.
   * @param  sink the input to the deployer
   * @param  deploymentName the name of the deployment module
   * @param  moduleType the shared module type of the module that will be deployed
   * @param  extraParams a Map of the extra parameters
   * @return the DeployerIF to be used to deploy the given module
   */
  public static DeployerIF getInstance(final ApplicationServer server, final DataSink sink,
      final String deploymentName, final SharedModuleType moduleType, final Map extraParams) {
    // Throws IllegalArgumentException, not DeployerException, on bad arguments.
    checkParams(deploymentName, moduleType);

    // EAR is checked first, then RAR; every other type goes down the wrapping path below.
    if (moduleType.equals(SharedModuleType.EAR)) {
      return new ApplicationDeployer(server, sink, deploymentName, extraParams);
    }
    if (moduleType.isRar()) {
      return new ConnectorModuleDeployer(server, sink, deploymentName, extraParams);
    }

    File earFile = null;
    String contextRoot = null;
    if (moduleType.equals(SharedModuleType.WAR)) {
      // A WAR needs the contextRoot key; a key present with a null value passes through as null.
      contextRoot = getContextRoot(extraParams);
    }
    earFile = EarFileUtils.toEar(sink, moduleType, deploymentName, contextRoot);
    // The wrapped archive is a new temp file, and the upload id is carried over so the deployer
    // reuses the upload's state id.
    final DataSink newSink = new DataSink(earFile.getAbsolutePath());
    newSink.setUploadId(sink.getUploadId());
    newSink.setTempFile(true);
    return new ApplicationDeployer(server, newSink, deploymentName, extraParams);
  }


  private static void checkParams(final String deploymentName, final SharedModuleType moduleType) {
    if (deploymentName == null) {
      throw new IllegalArgumentException(
          "DeployerFactory.getInstance(), deploymentName can not be null!");
    }
    if (moduleType == null) {
      throw new IllegalArgumentException(
          "DeployerFactory.getInstance(), moduleType cannot be null!");
    }
  }


  private static String getContextRoot(final Map extraParams) {
    // Only WAR modules reach this method.
    if (extraParams != null && extraParams.containsKey("contextRoot")) {
      return (String) extraParams.get("contextRoot");
    }
    throw new IllegalArgumentException("DeployerFactory.getInstance(), for .war file, <"
        + "contextRoot" + "> should be specified in extraParms!");
  }
}
