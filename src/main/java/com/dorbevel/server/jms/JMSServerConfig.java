package com.dorbevel.server.jms;

import com.dorbevel.server.ServerConfig;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * The configuration of the JMS server (jms.xml): where it listens, its queues and topics by name,
 * its connection factories (ConnectionFactoryConfig, in the unified, queue and topic lists), and
 * the changes the administration makes to it.
 */
public interface JMSServerConfig
  extends ServerConfig
{
  /**
   * The document the configuration was read from; persistence files and the transaction log are
   * found relative to it.
   */
  URL getURL();

  Map getQueueMappings();

  Map getTopicMappings();

  List getConnectionFactories();

  List getQueueConnectionFactories();

  List getTopicConnectionFactories();

  boolean isDirty();

  /**
   * The configuration as jms.xml text.
   */
  String list()
    throws IOException;

  /**
   * Writes the configuration to jms.xml.
   */
  void sync()
    throws IOException, InstantiationException;

  void server( String host, String port )
    throws InstantiationException;

  void addFactory( int domain, Map info )
    throws InstantiationException;

  void removeFactory( String location )
    throws InstantiationException;

  void addDestination( boolean isQ, Map info )
    throws InstantiationException;

  void removeDestination( String name )
    throws InstantiationException;
}
