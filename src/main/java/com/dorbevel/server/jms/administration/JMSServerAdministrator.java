package com.dorbevel.server.jms.administration;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

import javax.jms.JMSException;

/**
 * The administration of the JMS server that the server administrator hands to the admin console:
 * its jms.xml (list, sync, server, the factories and destinations; changes take effect when the
 * server starts again), its queues and its socket clients.
 */
public interface JMSServerAdministrator
  extends Remote
{
  QueueAdministrator getQueue( String name )
    throws JMSException, RemoteException;

  List getQueues()
    throws RemoteException;

  void putQueue( Map queueInfo )
    throws IOException, InstantiationException;

  void putTopic( Map topicInfo )
    throws IOException, InstantiationException;

  void putConnectionFactory( Map connectionFactory )
    throws IOException, InstantiationException;

  void putQueueConnectionFactory( Map queueConnectionFactory )
    throws IOException, InstantiationException;

  void putTopicConnectionFactory( Map topicConnectionFactory )
    throws IOException, InstantiationException;

  Map getStatistics()
    throws RemoteException;

  /**
   * JMSConnectionInfo of each client connected over the socket.
   */
  List getClientInfo()
    throws RemoteException;

  void disconnectClients( List clients, String message )
    throws RemoteException;

  String list()
    throws RemoteException;

  void sync()
    throws RemoteException;

  void server( String host, String port )
    throws RemoteException;

  void addFactory( int domain, Map info )
    throws RemoteException;

  void removeFactory( String location )
    throws RemoteException;

  void addDestination( boolean isQ, Map info )
    throws RemoteException;

  void removeDestination( String name )
    throws RemoteException;
}
