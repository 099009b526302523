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
