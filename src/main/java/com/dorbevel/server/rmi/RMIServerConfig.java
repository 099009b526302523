/*
 * Declares the settings an RMI server exposes: cluster nodes, an access region set, cluster
 * address, port, ID and credentials, whether calls are serialized, a task manager interval and a
 * connection timeout, plus setters for port and address.
 */
package com.dorbevel.server.rmi;

import com.dorbevel.net.AccessRegionSet;
import com.dorbevel.server.ServerConfig;

import java.net.InetAddress;
import java.util.List;

public interface RMIServerConfig extends ServerConfig {
  List getNodes();
  AccessRegionSet getAccessRegionSet();

  boolean isClustered();
  InetAddress getClusterAddress();
  int getClusterPort();
  long getClusterID();
  String getClusterUsername();
  String getClusterPassword();

  boolean getSerializeCalls();

  void setPort(int port);

  void setAddress(InetAddress address);

  long getTaskManagerInterval();

  int getServerConnectionTimeout();
}
