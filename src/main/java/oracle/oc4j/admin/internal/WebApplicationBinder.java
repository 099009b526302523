package oracle.oc4j.admin.internal;

import com.dorbevel.server.Application;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.deployment.EnterpriseArchive;
import com.dorbevel.server.deployment.WebModule;
import com.dorbevel.server.http.HttpApplicationReference;
import com.dorbevel.server.http.HttpServer;
import com.dorbevel.server.http.HttpSite;
import com.dorbevel.server.http.HttpSiteConfig;

import java.io.File;
import java.net.URL;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import oracle.oc4j.admin.jmx.server.Oc4jMBeanServerFactory;
import oracle.oc4j.admin.jmx.shared.util.ObjectNameFactory;

/**
 * This class performs the somewhat odd task of making related calls to bind
 * and unbind applications after deployment and undeployment.
 *
 */
public class WebApplicationBinder {

  /**
   * ApplicationServer handle.
   */
  private ApplicationServer _appServer = null;

  /**
   * HttpServer handle.
   */
  private HttpServer _httpServer = null;

  /**
   * Constructs a WebApplicationBinder.
   * @param ApplicationServer appServer application server.
   * @exception DeployerException on failure.
   */
  public WebApplicationBinder (ApplicationServer appServer)
    throws DeployerException {
    _appServer = appServer;

    // Get a reference to the HttpServer.
    _httpServer = _appServer.getHttpServer();
    // Failing here lets bindWebApp use _httpServer without a null check.
    if (_httpServer == null) {
      throw new DeployerException("HttpServer is not found!");
    }
  }

  /**
   * Bind all web modules in a given application to a site.
   * @param String appName application name.
   * @param String siteName OC4J site name.
   * @exception DeployerException on failure.
   */
  public void bindWebApp(String appName, String siteName) 
    throws DeployerException {

    Application application = null;
    try {
      // Lookup exceptions are wrapped with the name; a plain null result is reported separately
      // below.
      application = _appServer.getApplication(appName, null);
    } catch (Exception e) {
      throw new DeployerException(e, "Application " + appName + 
                                  " is not found: " + e.getMessage());
    }
    if (application == null) {
      throw new DeployerException("Application " + appName + " is not found!");
    }
    //find applications web apps
    EnterpriseArchive archive = (EnterpriseArchive) application.getConfig();
    Collection webApps = archive.getWebApplications();
    // An application with no web modules is a no-op, not an error.
    if (webApps == null || webApps.isEmpty()) {
      return;
    }
    // For each web module invoke the bindWebApp method.
    Iterator iterator = webApps.iterator();
    while (iterator.hasNext()) {
      WebModule mod = (WebModule) iterator.next();
      String webName = mod.getName();
      String root = mod.getContextRoot();
      // Each module is bound and stored on its own. If one fails, the exception ends the loop and
      // modules bound earlier stay bound.
      bindWebApp(appName, webName, siteName, root);
    } 
  }

  /**
   * Bind web module to a given site.
   * @param String appName application name.
   * @param String webName web module name.
   * @param String siteName OC4J site name.
   * @param String root web module root.
   * @exception DeployerException on failure.
   */
  public void bindWebApp(String appName, 
                         String webName, 
                         String siteName, 
                         String root) 
    throws DeployerException {

    HttpSite site = null;
    try {
      //try to get the site
      site = getSite(siteName);
    } catch (Exception e) {
      throw new DeployerException(e, "Site " + siteName + 
                                  " is not found: " + e.getMessage());
    }
    // site is null - throw an exception
    if (site == null) {
      //set the error message to show the user what the supported site names are
      String errMsg = "Unknown site: " + siteName + "\n";
      errMsg = errMsg + "Active sites are:\n";
      // Listing the active sites is best effort. A failure only prints, and the unknown-site
      // exception is still thrown.
      try {
        List sites = _httpServer.getSites();
        for (int i=0;i<sites.size();i++ ) {
          HttpSite cSite= (HttpSite)sites.get(i);
          errMsg += cSite.getName() + "\n";
        }
      } catch (Exception e) {
        System.out.println("Unable to get active sites: " + e.getMessage());
      }
      throw new DeployerException(errMsg);
    }
    try {
      // check if root is null or trim().equals("") if so set root to /.
      // if root does not begin with / then add it, and finally, if root
      // does not equal "/" and ends with "/" then trim that last / off.
      String rootCtx = root;
      // Examples: null or "  " gives "/", "shop" gives "/shop", "shop/" gives "/shop", "/" stays
      // "/". Only one trailing slash is removed, so "shop//" gives "/shop/".
      if (root == null || root.trim().equals("")) {
        rootCtx = "/";
      }
      if (! rootCtx.startsWith("/")) {
        rootCtx = "/" + rootCtx;
      }
      if (! rootCtx.equals("/") && rootCtx.endsWith("/")) {
        rootCtx = rootCtx.substring(0, rootCtx.length()-1);
      }
      MBeanServer oc4jMBeanServer = Oc4jMBeanServerFactory.getMBeanServer();

      // See if the web application component MBean exists in the MBeanServer
      // If we get here then the module was properly deployed
      ObjectName webMod = ObjectNameFactory.create("oc4j:j2eeType=WebModule" +
        ",name=" + webName + ",J2EEApplication=" + appName +
        ",J2EEServer=" + "standalone");
      // Binding is refused unless the module's WebModule MBean is registered under
      // J2EEServer=standalone.
      if (! oc4jMBeanServer.isRegistered(webMod)) {
        throw new DeployerException("Web module " + webName + " does not " +
                      "exist in application " + appName);  
      }
      HttpApplicationReference reference =
          new HttpApplicationReference (appName,webName);
      // Set the web application root
      reference.setRoot(rootCtx);
      // set the preload flag to true.
      reference.setPreload();
      // Now get the site configuration, add the application that we just
      // created the reference to, and store it. Then use the config
      // just obtained to reset the site.
      HttpSiteConfig config = site.getConfig();
      // Order matters: add the reference, persist with store(), then hand the same config back to
      // the running site.
      config.addApplication(reference);
      config.store();
      site.setConfig(config);

    } catch (Exception e) {
      // Failures in normalizing, the MBean check or the config update are all wrapped here.
      throw new DeployerException(e);
    }
  }

  /**
   * Unbind all web modules in a given application.
   * @param appName.
   * @exception DeployerException on failure.
   */
  public void unBindWebApp(String appName) throws DeployerException {
    try {
      HttpServer httpServer = _appServer.getHttpServer();
      List webSites = httpServer.getSites();
      // get the sites, loop through them and remove the application if it
      // is bound to that site.
      Iterator siteIter = webSites.iterator();
      while (siteIter.hasNext()) {
        HttpSite site = (HttpSite)siteIter.next();
        // Store and reapply only on sites where unBindApplication returned true.
        if (site.getConfig().unBindApplication(appName)) {
          site.getConfig().store();
          site.setConfig(site.getConfig());
        }
      }
    } catch (Exception e) {
      // A failure on one site stops the loop; sites already handled keep their stored change.
      throw new DeployerException(e, "Unable to remove web bindings for " +
               "application " + appName + ": " + e.getMessage());
    }
  }
  
  /*
   * Get an HttpSite based on either a filename, URL(in string form), or 
   * friendly HttpSite name.  For example, find the HttpSite for either:
   *
   *  /oc4j/j2ee/home/config/http-web-site.xml
   *  file:/oc4j/j2ee/home/config/http-web-site.xml
   *  defaultSite
   */
  private HttpSite getSite(String name) {
    HttpSite site;
    String siteName;
    List sites = _httpServer.getSites();
    
    // loop through the HttpSite list and try the various ways
    // of getting a handle on an HttpSite
    for(int i=0;i<sites.size();i++) {
      site = (HttpSite)sites.get(i);
      
      //try the straight .equals
      if ( site.getName().equals(name) )
        return site;
      siteName = site.getName();
      if ( siteName.endsWith(".xml") ) {
        int idx1 = siteName.lastIndexOf('/');
        int idx2 = siteName.lastIndexOf('.');
        //try and get the friendly name from the site
        String friendlyName = siteName.substring(idx1+1, idx2);
        if ( name.equals(friendlyName) )
          return site;
        try {
          //try and make a File/URL and then try to compare the full path
          URL url = new URL(name);
          File file = new File(url.getFile());
          String path = file.getCanonicalFile().toURL().toString();
          if ( !site.getName().equals(path) )
            continue;
          return site;
        } catch (Exception e) {
          continue;
        }
      }
    }
    // Null means no site matched; the caller builds the unknown-site message.
    return null;
  }
}
