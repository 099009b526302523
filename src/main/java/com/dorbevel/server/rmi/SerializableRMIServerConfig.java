/*
 * Holds RMI server settings in private fields and answers the getters of RMIServerConfig from
 * them; setPort, setAddress, the task manager interval, the connection timeout and the
 * ServerConfig methods are left to subclasses.
 */
package com.dorbevel.server.rmi;

import com.dorbevel.net.AccessRegionSet;

import java.net.InetAddress;
import java.util.Collections;
import java.util.List;

public abstract class SerializableRMIServerConfig implements RMIServerConfig {
  private List nodes;
  private AccessRegionSet accessRegionSet;
  private boolean clustered;
  private InetAddress clusterAddress;
  private int clusterPort;
  private int clusterID;
  private String clusterUsername;
  private String clusterPassword;

  private boolean serializeCalls;

  public List getNodes() {
    // With no nodes set, the shared immutable empty list is returned instead of null.
    if (nodes == null) return Collections.EMPTY_LIST;
    return nodes;
  }

  public AccessRegionSet getAccessRegionSet() {
    return accessRegionSet;
  }

  public boolean isClustered() {
    return clustered;
  }

  public InetAddress getClusterAddress() {
    return clusterAddress;
  }

  public int getClusterPort() {
    return clusterPort;
  }

  /**
   * The ID is kept as an int and widened to long on return.
   */
  public long getClusterID() {
    return clusterID;
  }

  public String getClusterUsername() {
    return clusterUsername;
  }

  public String getClusterPassword() {
    return clusterPassword;
  }

  public boolean getSerializeCalls() {
    return serializeCalls;
  }
}
