package com.dorbevel.server;

import com.dorbevel.server.rmi.RMIServerConfig;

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
}
