package com.dorbevel.server.multicastjms;

import com.dorbevel.server.ServerConfig;

/**
 * The configuration of a JMS server of this provider (its jms.xml): the address and port it
 * listens on for the connections of other VMs.
 */
public interface JMSServerConfig
  extends ServerConfig
{
}
