package com.dorbevel.server.http.administration;

import com.dorbevel.util.ErrorHandler;

import java.io.IOException;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.util.List;

/**
 * Administration of the web server: its sites, and the web applications of the server's
 * applications.
 */
public interface HttpServerAdministrator
{
  /**
   * The global web application's configuration, which every web application inherits.
   */
  public HttpApplicationAdministrator getDefaultHttpApplication()
    throws InstantiationException;

  /**
   * An HttpSiteAdministrator for each site.
   */
  public List getSites();

  public List getSiteNames();

  /**
   * The site of that name, document file name (without "-web-site.xml" parts) or document URL;
   * null for none.
   */
  public HttpSiteAdministrator getSite( String name );

  /**
   * Writes a new site document, adds it to the server's configuration and starts it.
   */
  public HttpSiteAdministrator createSite( String displayName, String hostName, int port, String virtualHosts, String sslProvider, String sslFactory, String keyStorePath, String keyStorePassword, String clientAuth, String defaultWebAppApplication, String defaultWebAppName )
    throws IOException, InstantiationException;

  /**
   * For each application: its name, display name and a list of its web modules' names and display
   * names.
   */
  public List getWebAppInfos( ErrorHandler errorHandler );

  /**
   * The site on that port of this machine.
   */
  public HttpSiteAdministrator getSiteByHP( String host, int port )
    throws UnknownHostException, RemoteException, InstantiationException;
}
