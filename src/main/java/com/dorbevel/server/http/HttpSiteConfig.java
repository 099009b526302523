package com.dorbevel.server.http;

import com.dorbevel.ssl.SSLConfig;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;

/**
 * The configuration of a web site: where it listens, the host names it answers to, and the web
 * applications bound to it with their context roots.
 */
public interface HttpSiteConfig
{
  public String getName();

  public String getDisplayName();

  public InetAddress getAddress();

  public int getPort();

  /**
   * The port the site's URLs name, when something in front of the server forwards to it from
   * another port; the site's own port otherwise.
   */
  public int getPosingAsPort();

  /**
   * The host name of the site's URLs.
   */
  public String getHost();

  /**
   * The other host names the site answers to, comma-separated; null for any.
   */
  public String getVirtualHosts();

  public boolean isSecure();

  public SSLConfig getSSLConfig();

  /**
   * Whether the site speaks AJP13 to a front web server instead of HTTP to browsers.
   */
  public boolean isAjp();

  public boolean getUseKeepAlives();

  /**
   * The application that serves what no other application's root takes; null for none.
   */
  public HttpApplicationReference getDefaultWebApp();

  /**
   * The other applications bound to the site (HttpApplicationReferences).
   */
  public List getWebApps();

  public void addApplication( HttpApplicationReference reference );

  /**
   * Unbinds every web application of that enterprise application; false when none was bound.
   */
  public boolean unBindApplication( String applicationName );

  public void store()
    throws IOException, InstantiationException;
}
