/*
 * Deploys an enterprise archive into the application server as one sequence held under the shared
 * deployment mutex. doDeploy runs a fixed chain of private steps: resolve parameters and paths,
 * optionally undeploy a prior copy, copy the incoming archive from the data sink, expand it, build
 * the archive and Application objects, prepare each web module's deployment data, register the
 * application and persist the config. It then binds the application to a site, removes the
 * uploaded files if asked and reports return values. The fields are filled step by step, so each
 * step depends on those before it having run. undo cleans up a partial deployment, either through
 * an undeployer or by deleting files.
 */
package oracle.oc4j.admin.internal;

import com.dorbevel.naming.ContextUtils;
import com.dorbevel.naming.archive.MemoryArchiveContext;
import com.dorbevel.server.Application;
import com.dorbevel.server.ApplicationConfigReference;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.OC4JMonitorThread;
import com.dorbevel.server.OC4JServer;
import com.dorbevel.server.XMLServerConfig;
import com.dorbevel.server.administration.DefaultApplicationServerAdministrator;
import com.dorbevel.server.deployment.EnterpriseArchive;
import com.dorbevel.server.deployment.WebModule;
import com.dorbevel.server.ejb.compilation.Compilation;
import com.dorbevel.server.http.deployment.HttpApplicationDescriptor;
import com.dorbevel.util.ConfigUtils;
import com.dorbevel.util.ExtendedFile;

import java.io.File;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.management.ObjectName;
import javax.naming.Context;
import javax.naming.NameNotFoundException;

import oracle.oc4j.admin.jmx.shared.util.DataSink;
import oracle.oc4j.admin.jmx.shared.util.ObjectNameFactory;

public class ApplicationDeployer extends DeployerBase {
    /**
     * The application registered under the deployment name before this run, read in initVars ahead
     * of undeployPrevious. undo compares against it to tell a new registration from the old one,
     * and initArchive applies default settings only when it is null.
     */
    private Application _previousApp;
    private Application _application;
    private ApplicationConfigReference _appConfigReference;
    private String _parentName;
    private Application _parentApp;
    private String _appDirPath;
    private String _deploymentDirPath;
    private String _archiveFileName;
    private String _archiveFilePath;
    private URL _archiveURL;
    private URL _expandURL;
    private URL _deploymentURL;
    /**
     * File paths of each web module's .war inside the expanded archive, collected by initWebModule
     * and deleted by removeEar.
     */
    private Vector _webModulePaths;

    private XMLServerConfig _parentConfig;
    private EnterpriseArchive _archive;
    private boolean _enableIIOP;
    private boolean _returnClientJar;
    private byte[] _clientJarBytes;
    private boolean _removeEar;

    public ApplicationDeployer(ApplicationServer appServer, DataSink sink, String deploymentName, Map extraParams) {
	 super(appServer, sink, deploymentName, extraParams);
    }

    protected void doDeploy(boolean isReDeploy) throws DeployerException {
	// The same monitor guards ApplicationUnDeployer.doUndeploy and removeFiles. Java monitors are
	// reentrant, so the nested undeployer run from undeployPrevious does not block this thread.
	synchronized (DefaultApplicationServerAdministrator.iASDeploymentTransactionMutex_) {
	    try {
		// OPMN pinging is switched off for the whole deployment and switched back on in the
		// finally block, even when a step throws.
		if (OC4JServer.getOPMNEnabled())
		    OC4JMonitorThread.disableOpmnPing();

		// initVars must come first because every later step reads the paths, URLs, parent and
		// flags it sets.
		initVars();
		undeployPrevious();
		// Cancellation is checked only between stages. A pending cancel throws and skips all
		// remaining steps.
		checkCancelState();
		copyArchive();
		unpackArchive();
		checkCancelState();
		initArchive();
		initApplication();
		initAppClientContext();
		checkCancelState();
		initWebModule();
		// Registering before storeConfig ensures the stored server config already contains the new
		// application reference.
		addApplication();
		storeConfig();
		bindWebApp();
		// removeEar runs before setReturnValues, which is safe because the client jar is read from
		// the deployment context, not from the ear file.
		removeEar();
		setReturnValues();
	    } finally {
		if (OC4JServer.getOPMNEnabled())
		    OC4JMonitorThread.enableOpmnPing();
	    }
	}
    }

    /**
     * An application registered under the name that is not _previousApp is treated as created by
     * this run and undeployed. If nothing is registered, only files are removed. If the old
     * application is still registered, nothing is touched.
     */
    protected void undo()  {
	try {
	    Application application = _appServer.getApplication(_deploymentName, null);
	    if (application != null && application != _previousApp) {
		try {
		   ApplicationUnDeployer undeployer = new ApplicationUnDeployer(_appServer, _deploymentName);
		   undeployer.execute();
		} catch (Exception e) {
		    // undeployment failed, make best effort to clean up
		    removeFiles();
		}
	    } else if (application == null) {
		// Unforced cleanup, so the KeepDeployedFiles system property can suppress it.
		removeFiles();
	    }
	} catch (Exception e) {
	    System.err.println("WARNING: undo is not successful: " + e.getMessage());
	}
    }

    protected Object getNotificationSource() {
	return "Application Deployer";
    }

    protected ObjectName getTargetObjectName() {
	// For the deployment name "shop" this yields
	// oc4j:j2eeType=J2EEApplication,name=shop,J2EEServer=standalone.
	return ObjectNameFactory.create("oc4j" +
					":j2eeType=" + "J2EEApplication" + ",name=" +
					_deploymentName + ",J2EEServer=" + "standalone");
    }

    private void undeployPrevious() {
	// Runs only when the undeployPrevious parameter is exactly "true". Any other value just sends
	// the notification at the end of the method.
	if (getParam("undeployPrevious") != null &&
	    ("true".equals(getParam("undeployPrevious")))) {
	    try {
		sendNotification("Undeploy previous deployment");

		Application previous = _appServer.getApplication(_deploymentName, null);
		if (previous != null) {
		    ApplicationUnDeployer undeployer = new ApplicationUnDeployer(_appServer, _deploymentName);
		    // The old deployment's site bindings are left in place while its files and
		    // registration are removed.
		    undeployer.setKeepWebBindings(true);
		    undeployer.execute();
		} else {
		    /* in case the appDir and/or ear file exist, though the application is not
		     * deployed.
		     */
		    removeFiles(true);
		}
	    } catch (Exception e) {
		// A failed undeploy is only logged, and deployment continues after the forced file
		// cleanup.
		System.err.println("WARNING: unable to undeploy the previous deployment for application " +
				   _deploymentName + " : " + e.getMessage());
		/* in case the appDir and/or ear file exist, though we failed to undeploy the application.
		 */
		removeFiles(true);
	     }

	    return;
	}

	sendNotification("Do not undeploy previous deployment");
    }

    private void initVars() throws DeployerException {
	try {
	    _previousApp = _appServer.getApplication(_deploymentName, null);
	    // get parent application
	    _parentName = getParam("parent");
	    // With no parent parameter, the server's default application becomes the parent.
	    _parentApp = (_parentName == null) ? _appServer.getDefaultApplication() :
		_appServer.getApplication(_parentName, null);
	    if (_parentApp == null) {
	   	throw new DeployerException("parent application (" +
				(_parentName == null ? "default" : _parentName) +
				") is not found!");
	    }
	    // IIOP is enabled only when it is requested and Compilation.iiopGen is true.
	    _enableIIOP = "true".equals(getParam("enableIIOP")) && Compilation.iiopGen;

	    // if return client jar is set, then enableIIOP should be always on.
	    _returnClientJar = "true".equals(getParam("returnClientJar")) && Compilation.iiopGen;
	    _removeEar  = "true".equals(getParam("removeEar"));
	    if (_returnClientJar) {
	    	_enableIIOP = true;
	    }

	    // get application directory where the Archive/deployment will go
	    String targetPath = getParam("targetPath");
	    // A targetPath parameter overrides the configured application directory.
	    _appDirPath = (targetPath != null) ? targetPath : _appServer.getConfig().getApplicationDirectory();

	    // get archive file name and path
	    _archiveFileName = _deploymentName + ".ear";
	    // For example, name "shop" with directory "/apps" gives "/apps/shop.ear".
	    _archiveFilePath =
		_appDirPath + File.separator + _archiveFileName;
	    _archiveURL = new File(_archiveFilePath).toURL();

	    // get the parent config
	    _parentConfig = (XMLServerConfig)_appServer.getConfig()
		.getDefaultApplicationConfig();

	    _deploymentDirPath = getParam("deploymentDirectory");
	    if ( _deploymentDirPath == null) {
		_deploymentDirPath = _appServer.getConfig().getDeploymentDirectory();
	    }

            // The deployment URL is deploymentDirectory/name resolved against the server config
            // URL. The directory comes from the parameter if given, otherwise from the server
            // config.
            _deploymentURL = ConfigUtils.getURL(_appServer.getConfig().getURL(),
			     _deploymentDirPath + File.separator + _deploymentName);

	} catch (DeployerException de) {
	    // fillInStackTrace resets the trace to this point. The exception is rethrown as is, so the
	    // generic catch below does not wrap it.
	    throw (DeployerException) de.fillInStackTrace();
	} catch (Exception e) {
	    throw new DeployerException(e);
	}

    }

    private void copyArchive() throws DeployerException {
	try {
	    sendNotification("Copy the archive to " + _archiveFilePath);

	    File dest = new File(_appDirPath, _archiveFileName);
	    // The sink places the uploaded archive at the same path that _archiveURL points to, which
	    // unpackArchive then reads.
	    _sink.copyOrMoveTo(dest);
	} catch (Exception e) {
	    throw new DeployerException(e);
	}
    }

    private void unpackArchive() throws DeployerException {
	try {
	    sendNotification("Unpack " + _archiveFileName + " begins...");

	    // The returned URL is the expanded directory. removeFiles derives it from the archive name
	    // when this step never ran.
	    _expandURL = ApplicationServer.autoUnpack(_archiveURL, true, null);

	    sendNotification("Unpack " + _archiveFileName + " ends...");
	} catch (Exception e) {
	    throw new DeployerException(e);
	}
    }

    private void initArchive() throws DeployerException {
	try {
	    sendNotification("Initialize " + _archiveFileName + " begins...");

	    _archive = EnterpriseArchive.getArchive(_deploymentName, _expandURL, _parentConfig, true);
	    _archive.setExtraParams(_extraParams);
	    _archive.setArchiveURL(_archiveURL);
	    _archive.setContext(ContextUtils.getContext(_expandURL, true));
	    _archive.setDeploymentURL(_deploymentURL);
	    _archive.init();

	    // The "<main>" parameter carries application deployment data as a string, converted to
	    // bytes with the platform default charset.
	    String data = getParam("<main>");
	    if (data != null) {
		_archive.initDeployment(data.getBytes());
	    } else {
		_archive.initDeployment();
	    }

	    //explicitly turn on table auto-creation option if requested
	    if ("true".equals(getParam("autoCreateTables"))) {
		_archive.setAutoCreateTables(true);
	    }
	    // Default settings are applied only on a first-time deployment, when no application
	    // existed under this name before the run.
	    if (_previousApp == null ) {
		_archive.initDefaultSettings();
	    }
	    sendNotification("Initialize " + _archiveFileName + " ends...");

	} catch (Exception e) {
	    throw new DeployerException(e);
	}
    }

    private void initApplication() throws DeployerException {
	try {
	    String targetPath = getParam("targetPath");
	    // The reference records the directory in string form from the config, unless targetPath
	    // overrides it.
	    String appDirPath = (targetPath != null) ? targetPath : _appServer.getConfig().getApplicationDirectoryString();

	    _appConfigReference = new ApplicationConfigReference(_archiveURL, _deploymentName,
								 _archiveFileName, _appServer.getConfig().getAutoStartApplications(),
								 appDirPath, _parentName);

	    // The deployment directory is stored in the reference only when it was passed explicitly,
	    // not when it came from the server default.
	    if (getParam("deploymentDirectory") != null) {
		_appConfigReference.setDeploymentDirectory(_appServer.getConfig().getURL(),
							_deploymentDirPath + File.separator + _deploymentName);
	    }

	    if (_enableIIOP) {
		_appConfigReference.setEnableIIOP(true);
	    }
            // The archive must be set as the reference's config before the Application is built
            // from that reference.
            _appConfigReference.setConfig(_archive);
            _application = new Application(_appServer,
				 _parentApp,
				 _appServer.isSecure(),
				 null,
				_appConfigReference);

            _application.setRemoveWebModuleTempDir();
	} catch (Exception e) {
	    throw new DeployerException(e);
	}
    }

    private void initAppClientContext() throws DeployerException {
	if (_enableIIOP) {
	    // add an empty _iiopClient.jar entry to the deployment context as a placeholder
	    try {
		// setReturnValues later looks up this same "_iiopClient.jar" name in the same deployment
		// context.
		Context ctx = _archive.getDeploymentContext();
		byte clientData[] = new byte[0];
		MemoryArchiveContext clientJarContext =
		    new MemoryArchiveContext(ctx, "_iiopClient.jar", clientData, 0, clientData.length, false);
		ctx.rebind("_iiopClient.jar", clientData);
		ContextUtils.flush(clientJarContext);
	    } catch (Exception e) {
		throw new DeployerException("Unable to read deployment directory: " + e.getMessage());
	    }
	} else {
	    // remove the _iiopClient.jar entry from the config if it's there (from an earlier
	    // deployment with EnableIIOP set to true)
	    try {
		Context ctx = _archive.getDeploymentContext();
		// Unbinding throws when the entry is absent, so the exception is deliberately ignored.
		ctx.unbind("_iiopClient.jar");
	    } catch (Exception e) {}
	}
    }

    private void initWebModule() throws DeployerException {
	try {
	    _webModulePaths = new Vector();
	    Iterator iterator = _archive.getWebApplications().iterator();
	    while (iterator.hasNext()) {
		WebModule module = (WebModule)iterator.next();
		String path = module.getPath();
		// For example, module path "web/shop" becomes "web/shop.war". A path already ending in
		// .war is logged and kept unchanged.
		if (path.endsWith(".war")) {
		    System.out.println("WARNING: ApplicationDeployer.initWebModule(), path should NOT be ends with .war: " + path + "!");
		} else {
		    path += ".war";
		}
		// The .war path is resolved against the archive URL and kept for removeEar.
		_webModulePaths.add(ConfigUtils.getURL(_archive.getURL(), path).getPath());
		sendNotification("Initialize " + module.getPath() + " begins...");
		HttpApplicationDescriptor webApp = new HttpApplicationDescriptor(_archive, module.getName(), null, null, false);
		webApp.setContext(ContextUtils.getContext(_archive.getContext(), module.getPath(), false));
		webApp.init();

		if (webApp.getExplicitName() == null) {
		    webApp.setName(module.getName());
		}
		Context deploymentContext = _archive.getDeploymentContext();
		Context webContext = null;
		// The module's deployment subcontext is reused if it exists from an earlier deployment,
		// otherwise it is created.
		try {
		    webContext = (Context) deploymentContext.lookup(module.getName());
                } catch (NameNotFoundException e) {
		    webContext = deploymentContext.createSubcontext(module.getName());
		}
		webApp.setDeploymentContext(webContext);
		webApp.initDeployment();
		// A parameter keyed by the module's packaged path supplies extra deployment data, applied
		// after the default initDeployment.
		String data = getParam(module.getPackagedPath());
		if (data != null) {
		    webApp.initDeployment(data.getBytes());
		}
		webApp.storeDeployment();
		sendNotification("Initialize " + module.getPath() + " ends...");
	    }
	} catch (Exception e) {
	    throw new DeployerException(e);
	}
    }

    private void addApplication() throws DeployerException {
	try {
	    // The server learns of the application first, then the config gains the reference that
	    // storeConfig persists.
	    _appServer.addApplication(_archive, _application, null);
	    _appServer.getConfig().addApplicationConfigReference(_appConfigReference);
	} catch (Exception e) {
	    throw new DeployerException(e);
	}
    }

    private void storeConfig() throws DeployerException {
	try {
	    _archive.storeDeployment();
	    _appServer.getConfig().store();
	} catch (Exception e) {
	    throw new DeployerException(e);
	}
    }

    private void bindWebApp() throws DeployerException {
	// Binding happens only when the bindWebApp parameter names a site.
	String siteName = getParam("bindWebApp");
	if (siteName != null) {
	    WebApplicationBinder binder = new WebApplicationBinder(_appServer);
	    sendNotification("bindWebApp to site " + siteName + " begins...");
	    binder.bindWebApp(_deploymentName, siteName);
	    sendNotification("bindWebApp to site " + siteName + " ends...");
	}
    }

    private void removeEar() throws DeployerException {
	if (! _removeEar) {
	    return;
	}
	try {
	    // Results of File.delete are not checked. Missing files are simply skipped.
	    if (_archiveFilePath != null) {
		sendNotification("deleting:  " + _archiveFilePath);
		File earFile = new File(_archiveFilePath);
		if (earFile.exists()) earFile.delete();
	    }
	    if (_webModulePaths != null) {
		for (int n = 0; n < _webModulePaths.size(); n++) {
		    String webModulePath = (String) _webModulePaths.elementAt(n);
		    sendNotification("deleting:  " + webModulePath);
		    File warFile = new File(webModulePath);
		    if (warFile.exists()) warFile.delete();
		}
		// The list is cleared and nulled, so a repeated call deletes no .war files.
		_webModulePaths.removeAllElements();
		_webModulePaths = null;
	    }

	} catch (Exception e) {
	    // Failures here are only logged and do not fail the deployment.
	    System.err.println("WARNING: unable to remove ear and war files after deployment: " +
			       e.getMessage());
	}
    }

    private void setReturnValues() throws DeployerException {
	if (_returnClientJar) {
	    try {
		Context ctx = _archive.getDeploymentContext();
		// Reads whatever bytes are bound under "_iiopClient.jar" at this point. A failed lookup
		// fails the deployment.
		_clientJarBytes  = (byte []) ctx.lookup("_iiopClient.jar");
	    } catch (Exception e) {
		throw new DeployerException(e);
	    }
	    // The value is reported as the string "true" here and "false" in the else branch.
	    addReturnValue("<client-stubs-supported>",
			   Boolean.valueOf(true).toString());
	    addReturnValue("<return-client-jar>",
			   _clientJarBytes);
	} else {
	    addReturnValue("<client-stubs-supported>",
			   Boolean.valueOf(false).toString());
	}
    }

    private void checkCancelState() throws DeployerException {
	// check for cancel state
	Integer state = (Integer) DeployerStateKeeper.getState(_id);
	// The state is moved from CANCEL to CANCELLED before throwing, so the state keeper records
	// that the cancel took effect.
	if (state == DeployerStateKeeper.CANCEL) {
	    DeployerStateKeeper.setState(_id, DeployerStateKeeper.CANCELLED);
	    throw new DeployerException("operation is cancelled");
	}
    }

    private void removeFiles() {
	removeFiles(false /* by default, do not force cleanup*/);
    }

    private void removeFiles(boolean force) {
        synchronized (DefaultApplicationServerAdministrator.iASDeploymentTransactionMutex_) {
            // When the KeepDeployedFiles system property is true, files are kept unless the caller
            // forces removal.
            if ((force == false) && Boolean.getBoolean("KeepDeployedFiles"))
	        return;
            sendNotification("Removing files for app " + _archiveURL);
            File appDir = null;
            File deploymentDir = null; // deployment directory
            File appFile = null;

            // remove the expanded dir
            try {
	        // For example, archive file "/apps/shop.ear" gives the expanded directory
	        // "/apps/shop".
	        if (_expandURL == null) { // archive is not expanded
		    String name = _archiveURL.getFile();
		    name = name.substring(0, name.lastIndexOf('.'));
		    File target = new File(name);
		    _expandURL = target.toURL();
	        }

	        appDir = new File(_expandURL.getFile());
	        // Each of the three removals has its own try block, so a failure in one still lets the
	        // others run.
	        ExtendedFile.recursiveRemove(appDir);
            } catch (Exception e) {
	        System.err.println("WARNING: Unable to remove appDir " + appDir.getAbsolutePath() +
			           " : " + e.getMessage());
            }

            // remove the ear file
            try {
	        appFile = new File(_archiveURL.getFile());
	        if (appFile.exists()) {
	            boolean deleted = appFile.delete();
	            if (!deleted) {
		        System.err.println("WARNING: Unable to remove " + appFile.getAbsolutePath() + "!");
	            }
	        }
            } catch (Exception e) {
	        System.err.println("WARNING: Unable to remove " + appFile.getAbsolutePath() +
			           " : " + e.getMessage());
            }

            // remove deployment dir
            try {
	        // This is the per-application deployment directory built in initVars.
	        deploymentDir = new File(_deploymentURL.getFile());
	        ExtendedFile.recursiveRemove(deploymentDir);
            } catch (Exception e) {
	        System.err.println("WARNING: Unable to remove " + deploymentDir.getAbsolutePath() +
			           " : " + e.getMessage());
            }
        }
    }

}
