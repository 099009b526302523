/*
 * Administrative front end for an HttpServer: it wraps each HttpSite in a
 * DefaultHttpSiteAdministrator, finds sites by name, file name or host and port, creates and
 * stores new sites, and gathers display names for applications and their web modules. Site lists
 * are read from the server on every call, so results follow the server's current sites. createSite
 * writes a site XML file, registers it in the application server configuration, stores that
 * configuration and reloads the server's sites before locating the new one.
 */
package com.dorbevel.server.http.administration;

import com.dorbevel.server.Application;
import com.dorbevel.server.XMLApplicationServerConfig;
import com.dorbevel.server.XMLServerConfig;
import com.dorbevel.server.deployment.WebModule;
import com.dorbevel.server.http.HttpApplicationReference;
import com.dorbevel.server.http.HttpServer;
import com.dorbevel.server.http.HttpSite;
import com.dorbevel.server.http.XMLHttpSiteConfig;
import com.dorbevel.server.http.deployment.HttpApplicationDescriptor;
import com.dorbevel.ssl.SSLConfig;
import com.dorbevel.util.ConfigUtils;
import com.dorbevel.util.ErrorHandler;
import com.dorbevel.xml.XMLConfig;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DefaultHttpServerAdministrator implements HttpServerAdministrator {
  private HttpServer server;

  public DefaultHttpServerAdministrator(HttpServer server) {
    this.server = server;
  }

  public HttpApplicationAdministrator getDefaultHttpApplication() throws InstantiationException {
    // No application instance is passed, so session reads on the returned administrator come back
    // empty; getConfiguration builds the default descriptor if it is not cached yet.
    return new DefaultHttpApplicationAdministrator(null, this.server.getConfig().getDefaultHttpApplicationConfig().getConfiguration());
  }

  public List getSites() {
    List sites = this.server.getSites();
    ArrayList returnVal = new ArrayList();

    for(int i = 0; i < sites.size(); ++i) {
      HttpSite site = (HttpSite)sites.get(i);
      returnVal.add(new DefaultHttpSiteAdministrator(site, site.getConfig()));
    }

    return returnVal;
  }

  public List getSiteNames() {
    List sites = this.server.getSites();
    ArrayList returnVal = new ArrayList();

    for(int i = 0; i < sites.size(); ++i) {
      HttpSite site = (HttpSite)sites.get(i);
      returnVal.add(site.getName());
    }

    return returnVal;
  }

  /**
   * Each site is tested in order by exact name, then for ".xml" names by file name without
   * directory or extension (e.g. "conf/main-web-site.xml" matches "main-web-site"), then by
   * treating name as a URL and comparing its canonical file URL; the first match wins and null
   * means none matched.
   */
  public HttpSiteAdministrator getSite(String name) {
    List sites = this.server.getSites();

    for(int i = 0; i < sites.size(); ++i) {
      HttpSite site = (HttpSite)sites.get(i);
      if(site.getName().equals(name)) {
        return new DefaultHttpSiteAdministrator(site, site.getConfig());
      }

      if(site.getName().endsWith(".xml")) {
        String friendlyName = site.getName().substring(site.getName().lastIndexOf('/') + 1, site.getName().lastIndexOf('.'));
        String p_url;
        if(name.equals(friendlyName)) {
          return new DefaultHttpSiteAdministrator(site, site.getConfig());
        }

        // A name that is not a URL, or whose file cannot be canonicalised, raises an IOException
        // that is ignored so the search moves on to the next site.
        try {
          p_url = (new File((new URL(name)).getFile())).getCanonicalFile().toURL().toString();
          if(site.getName().equals(p_url)) {
            return new DefaultHttpSiteAdministrator(site, site.getConfig());
          }
        } catch (IOException e) {
          ;
        }
      }
    }

    return null;
  }

  public HttpSiteAdministrator createSite(String displayName, String hostName, int port, String virtualHosts, String p_szProvider, String p_szFactory, String p_szKSPath, String p_szKSPasswd, String p_szClientAuth, String defaultWebAppApplication, String defaultWebAppName) throws IOException, InstantiationException {
    XMLHttpSiteConfig cfg = new XMLHttpSiteConfig((XMLServerConfig)this.server.getConfig(), (XMLApplicationServerConfig)this.server.getApplicationServer().getConfig(), (XMLApplicationServerConfig)this.server.getApplicationServer().getConfig());
    cfg.setAddress(InetAddress.getByName(hostName));
    cfg.setDisplayName(displayName);
    cfg.setPort(port);

    // SSL is set up only when a key store path is given; the other SSL arguments are passed
    // through unchanged.
    if (p_szKSPath != null) {
      cfg.setSecure(true);
      SSLConfig l_sslCfg = new SSLConfig(p_szProvider, p_szFactory, p_szKSPath, p_szKSPasswd, p_szClientAuth);
      cfg.setSSLConfig(l_sslCfg);
    }

    cfg.setVirtualHosts(virtualHosts);
    // The file name falls back from display name to virtual hosts to host and port, e.g. no
    // display name or virtual hosts with "localhost" and 8080 gives "localhost_8080-web-site.xml",
    // resolved against the server configuration's URL.
    String path = displayName;
    if (displayName == null) {
    if(virtualHosts != null) {
      path = virtualHosts;
    } else {
      path = hostName + "_" + port;
    }
    }

    path = path+"-web-site.xml";
    URL url = ConfigUtils.getURL(((XMLConfig)this.server.getConfig()).getURL(), path);
    cfg.addApplication(new HttpApplicationReference(defaultWebAppApplication, defaultWebAppName));

    // A failure to store the site file is ignored, and the site is still registered and stored
    // below.
    try {
      cfg.setURL(url);
      cfg.store();
    } catch (InstantiationException e) {
      ;
    }

    ((XMLApplicationServerConfig)this.server.getApplicationServer().getConfig()).addHttpSite("./"+path, cfg);
    // The application server configuration is stored before the sites are reloaded; the new site
    // is then found by comparing its configuration to cfg, and null is returned if none matches.
    this.server.getApplicationServer().getConfig().store();
    this.server.setSites();
    Iterator iterator = this.server.getSites().iterator();

    while(iterator.hasNext()) {
      HttpSite site = (HttpSite)iterator.next();
      if(site.getConfig().equals(cfg)) {
        return new DefaultHttpSiteAdministrator(site, cfg);
      }
    }

    return null;
  }

  /**
   * Returns one flat list holding, for each application that loads, its name, its display name and
   * then a list alternating module name and module display name, with the module name repeated
   * when its descriptor fails to load; applications that throw or come back null are skipped.
   */
  public List getWebAppInfos(ErrorHandler p_errorHandler) {
    Iterator apps = this.server.getApplicationServer().getApplicationNames().iterator();
    List responses = new ArrayList();

    while(true) {
      List moduleInfo;
      Application app;
      do {
        if(!apps.hasNext()) {
          return responses;
        }

        try {
            app = this.server.getApplicationServer().getApplication(apps.next().toString(), p_errorHandler);
        } catch (InstantiationException e) {
          // skip applications that fail to load
          app = null;
        }
      } while(app == null);

      responses.add(app.getName());
      responses.add(((XMLServerConfig)app.getConfig()).getDisplayName());
      Iterator modules = app.getConfig().getWebApplications().iterator();
      moduleInfo = new ArrayList();

      while(modules.hasNext()) {
        WebModule wm = (WebModule)modules.next();
        moduleInfo.add(wm.getName());

        try {
          HttpApplicationDescriptor descriptor = (HttpApplicationDescriptor)app.getHttpApplicationConfig(wm.getName());
          moduleInfo.add(descriptor.getDisplayName());
        } catch (InstantiationException e) {
          moduleInfo.add(wm.getName());
        }
      }

      responses.add(moduleInfo);
    }
  }

  public HttpSiteAdministrator getSiteByHP(String p_szHost, int p_iPort) throws UnknownHostException, RemoteException, InstantiationException {
    List l_l = this.getSites();
    InetAddress l_iaAll = InetAddress.getByName("0.0.0.0");
    InetAddress l_iaInputAddress = InetAddress.getByName(p_szHost);
    InetAddress l_iaLocalHost = InetAddress.getByName("127.0.0.1");
    InetAddress l_iaLocalIP = InetAddress.getLocalHost();

    if(l_iaInputAddress.equals(l_iaAll) || l_iaInputAddress.equals(l_iaLocalHost) || l_iaInputAddress.equals(l_iaLocalIP)) {
      for(int i = 0; i < l_l.size(); ++i) {
        HttpSiteAdministrator l_hsa = (HttpSiteAdministrator)l_l.get(i);
        Map l_map = l_hsa.getConfigurationInfo();
        Integer l_IPort = (Integer)l_map.get("port");
        if(l_IPort.intValue() == p_iPort) {
          return l_hsa;
        }
      }

      return null;
    } else {
      throw new InstantiationException("Invalid host name.");
    }
  }
}
