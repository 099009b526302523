package com.dorbevel.server.http;

import com.dorbevel.server.deployment.EnvironmentEntry;
import com.dorbevel.server.http.deployment.ServletDescriptor;

import java.util.List;
import java.util.Properties;

import javax.naming.Context;

/**
 * The configuration of a web application, as the running application and its administration read
 * it.
 */
public interface HttpApplicationConfig
{
  public String getDisplayName();

  /**
   * The servlets the application itself defines (not those it inherits).
   */
  public List getLocallyDefinedServlets();

  /**
   * The servlet of that name; with inherited, also one the parent configuration defines.
   */
  public ServletDescriptor getServletDescriptor( String name, boolean inherited );

  /**
   * The folder or archive the application's files are read from.
   */
  public Context getContext();

  public EnvironmentEntry getEnvironmentEntry( String name );

  /**
   * Whether the configuration names the type of responses that set none (getDefaultContentType).
   */
  public boolean isExplicitDefaultContentType();

  public String getDefaultContentType();

  /**
   * The init parameters of the application's security filter.
   */
  public Properties getSecurityFilterProperties();

  /**
   * Whether the security filter also checks includes and forwards.
   */
  public boolean getAuthenticateOnDispatch();
}
