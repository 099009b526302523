/*
 * Collects a snapshot of a running site into a map keyed by the web-site document's attribute
 * names. Only the name comes from the site; every other value comes from its configuration. The
 * caller gets a new map and list on each call.
 */
package com.dorbevel.server.http.administration;

import com.dorbevel.server.http.HttpApplicationReference;
import com.dorbevel.server.http.HttpSite;
import com.dorbevel.server.http.HttpSiteConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Administration of a running site through its configuration.
 */
public class DefaultHttpSiteAdministrator
  implements HttpSiteAdministrator
{
  private HttpSite site;
  private HttpSiteConfig config;

  public DefaultHttpSiteAdministrator( HttpSite site, HttpSiteConfig config )
  {
    this.site = site;
    this.config = config;
  }

  public Map getConfigurationInfo()
  {
    Map info = new HashMap();
    info.put( "name", site.getName() );
    info.put( "display-name", config.getDisplayName() );
    info.put( "host", config.getHost() );
    // Port and flags are boxed, so the map holds only objects.
    info.put( "port", Integer.valueOf( config.getPort() ) );
    info.put( "secure", Boolean.valueOf( config.isSecure() ) );
    info.put( "ajp", Boolean.valueOf( config.isAjp() ) );
    info.put( "virtual-hosts", config.getVirtualHosts() );

    List webApps = new ArrayList();
    // The default application comes first in the list and is skipped when none is set; the rest
    // follow in configuration order, each as its toString.
    if ( config.getDefaultWebApp() != null )
      webApps.add( config.getDefaultWebApp().toString() );
    for ( Iterator i = config.getWebApps().iterator(); i.hasNext(); )
      webApps.add( ( (HttpApplicationReference) i.next() ).toString() );
    info.put( "web-apps", webApps );
    return info;
  }
}
