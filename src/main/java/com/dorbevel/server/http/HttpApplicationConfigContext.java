package com.dorbevel.server.http;

/**
 * Where a web application's configuration comes from, loaded on demand and kept: a site binds an
 * application through one of these, with its context root.
 */
public interface HttpApplicationConfigContext
{
  /**
   * The configuration, loaded on first use.
   */
  public HttpApplicationConfig getConfiguration()
    throws InstantiationException;

  /**
   * Without withInit, only a configuration loaded before (or null).
   */
  public HttpApplicationConfig getConfiguration( boolean withInit )
    throws InstantiationException;

  /**
   * The configuration if it is loaded, else null; never loads.
   */
  public HttpApplicationConfig getConfigurationIfActive();

  public void setConfiguration( HttpApplicationConfig config );

  /**
   * Forgets the loaded configuration, so the next use reads it again.
   */
  public void flushConfig();

  /**
   * The context root, without a trailing slash ("" for the site's root).
   */
  public String getRoot();

  public void setRoot( String root );

  /**
   * Minutes a session may stay unused; 0 when the site sets no time for the application.
   */
  public long getMaxInactivityTime();

  /**
   * Whether the application starts with the site rather than on its first request.
   */
  public boolean preload();
}
