package com.dorbevel.server;

import com.dorbevel.security.UserManager;

import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.naming.Context;

/**
 * The configuration an application runs with (its modules, libraries and resources); an
 * enterprise archive.
 */
public interface ApplicationConfig
{
  /**
   * Where the application lies: its archive folder or configuration file.
   */
  public URL getURL();

  public String getDisplayName();

  /**
   * The archive's contents, or null for a configuration without an archive.
   */
  public Context getContext();

  /**
   * The library paths, as the configuration gives them.
   */
  public List getLibraryPaths();

  /**
   * The EJB modules.
   */
  public Set getEJBPackages();

  /**
   * The web modules.
   */
  public Collection getWebApplications();

  /**
   * The data sources of the application's data-sources file.
   */
  public List getDataSourceConfigs();

  /**
   * The mail sessions of the application and those it inherits.
   */
  public List getAllMailSessions();

  /**
   * The users of the application's own principals file; null when it names none.
   */
  public UserManager getUserManager();

  /**
   * Who may read and change which parts of the application's JNDI namespace.
   */
  public NamespaceAccessController getNamespaceAccessController();
}
