/*
 * Removes a deployed application under the same mutex the deployer uses. It uninstalls the
 * application, purges cached contexts for each of its EJB modules and unbinds its web application
 * unless bindings are to be kept. It then deletes the expanded directory, the ear file and the
 * deployment directory. If nothing is registered under the name, it prints a message and returns
 * without error.
 */
package oracle.oc4j.admin.internal;

import com.dorbevel.naming.ContextUtils;
import com.dorbevel.server.Application;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.administration.DefaultApplicationServerAdministrator;
import com.dorbevel.server.deployment.EJBModule;
import com.dorbevel.server.deployment.EnterpriseArchive;
import com.dorbevel.util.ExtendedFile;

import java.io.File;
import java.util.Iterator;

import javax.management.ObjectName;

import oracle.oc4j.admin.jmx.shared.util.ObjectNameFactory;

public class ApplicationUnDeployer extends UnDeployerBase {

    /**
     * Defaults to false. ApplicationDeployer sets it to true when replacing a previous deployment.
     */
    private boolean _keepWebBindings;

    public ApplicationUnDeployer(ApplicationServer appServer, String name) {
	super(appServer, name);

	_keepWebBindings = false;
    }

    protected void doUndeploy() throws DeployerException {
	synchronized (DefaultApplicationServerAdministrator.iASDeploymentTransactionMutex_) {
	    Application application = null;
	    try {
		application = _appServer.getApplication(_deploymentName, null);
		if (application == null) {
		    System.out.println("application " + _deploymentName + " does not exist!");
		    // This returns before the main try/finally, so no files are removed for an unknown
		    // name.
		    return;
		}
	    } catch (Exception e) {
		throw new DeployerException(e, "unable to get application " + _deploymentName + ": " + e.getMessage());
	    }

	    try {
		_appServer.uninstall(application);
		// The thread waits one second after uninstalling before purging caches.
		Thread.sleep(1000);
		cleanEjbContextCache(application);

		if (!_keepWebBindings) {
		    WebApplicationBinder binder = new WebApplicationBinder(_appServer);
		    binder.unBindWebApp(_deploymentName);
		}
	    } catch (DeployerException de) {
		throw (DeployerException) de.fillInStackTrace();
	    } catch (Exception e) {
		throw new DeployerException(e);
	    } finally {
		// Files are removed even when uninstalling, purging or unbinding fails.
		removeFiles(application);
	    }
	}
    }

    public void setKeepWebBindings(boolean keepWebBindings) {
	_keepWebBindings = keepWebBindings;
    }

    protected Object getNotificationSource() {
	return "Application UnDeployer";
    }

    protected ObjectName getTargetObjectName() {
	return ObjectNameFactory.create("oc4j" +
					":j2eeType=" + "J2EEApplication" + ",name=" +
					_deploymentName + ",J2EEServer=" + "standalone");
    }

    private void cleanEjbContextCache(Application application) throws DeployerException {
	try {
	    // EJB module paths are resolved under the application's expanded directory, for example
	    // root "/apps/shop" and path "ejb.jar" give "/apps/shop/ejb.jar".
	    String root = application.getConfig().getURL().getFile();
	    Iterator iterator = application.getConfig().getEJBPackages().iterator();

	    while (iterator.hasNext()) {
		EJBModule module = (EJBModule)iterator.next();
		String path = module.getPath();
		File file = new File(root, path);
		ContextUtils.purgeCache(file);
	    }
	} catch (Exception e) {
	    throw new DeployerException(e, "Unable to clean ejb context cache: " + e.getMessage());
	}
    }

    private void removeFiles(Application application) {
	// Setting the KeepDeployedFiles system property to true skips all deletion.
	if (Boolean.getBoolean("KeepDeployedFiles"))
	    return;

	File appDir = null;
	File deploymentDir = null; // deployment directory
	File appFile = null;

	// remove the expanded dir
	try {
	    appDir = new File(application.getConfig().getURL().getFile());
	    ExtendedFile.recursiveRemove(appDir);
	} catch (Exception e) {
	    System.err.println("WARNING: Unable to remove appDir " + appDir.getAbsolutePath() +
			       " : " + e.getMessage());
	}

	// remove the ear file
	try {
	    // The ear file is derived from the expanded directory, for example "/apps/shop" gives
	    // "/apps/shop.ear".
	    appFile = new File(appDir.getParent(), appDir.getName() + ".ear");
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
	    // The config is cast to EnterpriseArchive to read the deployment URL it was given at
	    // deploy time.
	    deploymentDir = new File(((EnterpriseArchive) application.getConfig()).getDeploymentURL().getFile());
	    ExtendedFile.recursiveRemove(deploymentDir);
	} catch (Exception e) {
	    System.err.println("WARNING: Unable to remove " + deploymentDir.getAbsolutePath() +
			       " : " + e.getMessage());
	}
    }

}
