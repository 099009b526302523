package com.dorbevel.server.administration;

import java.io.Serializable;

/**
 * What a data source reports about itself at run time: its name, how many of its connections are
 * cached (free) and used, and whether it pools connections at all.
 */
public class DataSourceRuntimeInfo implements Serializable
{
  private String name;
  private int cachedConnections;
  private int usedConnections;
  private boolean pooled;

  public DataSourceRuntimeInfo( String name, int cachedConnections, int usedConnections, boolean pooled )
  {
    this.name = name;
    this.cachedConnections = cachedConnections;
    this.usedConnections = usedConnections;
    this.pooled = pooled;
  }

  public String toString()
  {
    return name + ": " + cachedConnections + " cached, " + usedConnections + " used" + ( pooled ? "" : " (not pooled)" );
  }
}
