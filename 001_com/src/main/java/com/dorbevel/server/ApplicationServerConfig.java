package com.dorbevel.server;

import java.util.Map;

/**
 * The server's own configuration (server.xml) and the service configurations it names.
 */
public interface ApplicationServerConfig
  extends ServerConfig
{
  public String getMetricCollectorClassName();

  public Map getMetricCollectorParams();
}
