package com.dorbevel.server;

import com.dorbevel.server.rmi.RMIServerConfig;

import java.io.IOException;
import java.util.Map;

/**
 * The server's own configuration (server.xml) and the service configurations it names.
 */
public interface ApplicationServerConfig
  extends ServerConfig
{
  public String getMetricCollectorClassName();

  public Map getMetricCollectorParams();

  /**
   * The RMI server's configuration, or null when server.xml names none.
   */
  public RMIServerConfig getRMIServerConfig()
    throws InstantiationException;

  /**
   * Writes the configuration back to its document.
   */
  public void store()
    throws IOException, InstantiationException;
}
