package com.dorbevel.server;

import com.dorbevel.server.rmi.RMIServerConfig;

import java.io.IOException;
import java.net.URL;
import java.util.Map;

/**
 * The server's own configuration (server.xml) and the service configurations it names.
 */
public interface ApplicationServerConfig
  extends ServerConfig
{
  /**
   * The id of this server among the members of a cluster.
   */
  public long getNodeID();

  public String getMetricCollectorClassName();

  public Map getMetricCollectorParams();

  /**
   * The RMI server's configuration, or null when server.xml names none.
   */
  public RMIServerConfig getRMIServerConfig()
    throws InstantiationException;

  /**
   * The document the configuration is read from.
   */
  public URL getURL();

  /**
   * The folder of the applications' deployment files, relative to the configuration.
   */
  public String getDeploymentDirectory();

  /**
   * The folder deployed applications are put in (a file path).
   */
  public String getApplicationDirectory()
    throws InstantiationException;

  /**
   * The folder deployed applications are put in, as the configuration gives it (relative to it).
   */
  public String getApplicationDirectoryString();

  /**
   * Whether the server starts the applications deployed into it at once.
   */
  public boolean getAutoStartApplications();

  /**
   * The configuration of the default application, which the others inherit from.
   */
  public ApplicationConfig getDefaultApplicationConfig();

  /**
   * Adds a deployed application's entry, in place of an entry of the same name.
   */
  public void addApplicationConfigReference( ApplicationConfigReference reference );

  /**
   * Removes the entry of the application of that name, if there is one.
   */
  public void removeApplicationConfigReference( String name );

  /**
   * The folder of the resource adapters deployed into the server.
   */
  public String getConnectorDirectory()
    throws InstantiationException;

  /**
   * Writes the configuration back to its document.
   */
  public void store()
    throws IOException, InstantiationException;
}
