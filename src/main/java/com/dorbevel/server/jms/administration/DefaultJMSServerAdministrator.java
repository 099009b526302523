/*
 * Implements the JMS server administration interface over a single JMSServer supplied at
 * construction. The list, sync, server, factory and destination operations forward unchanged to
 * that server. getQueue wraps the server and a name in a new DefaultQueueAdministrator, and
 * getClientInfo turns the server's client handlers into JMSConnectionInfo records. Nothing is kept
 * beyond the server reference, so each call reflects the server's state at that moment.
 */
package com.dorbevel.server.jms.administration;

import com.dorbevel.net.NetworkConnection;
import com.dorbevel.server.jms.JMSRequestHandler;
import com.dorbevel.server.jms.JMSServer;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jms.JMSException;

public class DefaultJMSServerAdministrator implements JMSServerAdministrator
{
  /**
   * The server that every delegating operation and getClientInfo read from; only the constructor
   * sets it.
   */
  private JMSServer server = null;

  public DefaultJMSServerAdministrator(JMSServer server)
  {
    this.server = server;
  }

  public QueueAdministrator getQueue(String name) throws JMSException
  {
    // Each call returns a new wrapper bound to the server and the given name, with no lookup here,
    // so two calls with the same name give two distinct objects.
    return new DefaultQueueAdministrator(server,name);
  }

  public List getQueues()
  {
    List queues = new ArrayList();

    List response = new ArrayList();

    for(int i = 0; i < queues.size(); i++)
    {
      response.add(
        new DefaultQueueAdministrator(
          server,
          (String)queues.get(i)) );
    }

    return response;
  }

  public void putQueue(Map queueInfo) throws IOException, InstantiationException
  {
  }

  public void putTopic(Map topicInfo) throws IOException, InstantiationException
  {
  }

  public void putConnectionFactory(Map connectionFactory) throws IOException, InstantiationException
  {
  }

  public void putQueueConnectionFactory(Map queueConnectionFactory) throws IOException, InstantiationException
  {
  }

  public void putTopicConnectionFactory(Map topicConnectionFactory) throws IOException, InstantiationException
  {
  }

  public Map getStatistics()
  {
    Map response = new HashMap();

    return response;
  }

  public List getClientInfo()
  {
    // Read once before the loop so every record's uptime is measured against the same instant,
    // e.g. a handler started at 1000 ms with currentTime 5000 ms reports 4000 ms.
    long currentTime = System.currentTimeMillis();

    List response = new ArrayList();
    List clients = server.getClients();

    for(int i = 0; i < clients.size(); i++)
    {
      // The server's client list must hold JMSRequestHandler instances; any other element type
      // fails here with ClassCastException.
      JMSRequestHandler handler = (JMSRequestHandler)clients.get(i);
      NetworkConnection connection = handler.getConnection();

      // Handlers with no connection are left out, so the result can be shorter than the server's
      // client list.
      if(connection != null)
        response.add(new JMSConnectionInfo(
          connection.getInetAddress().getHostName(),
          handler.getUser().getName(),
          connection.getTypeDescription(),
          handler.getStartedTime(),
          currentTime - handler.getStartedTime()
          ));
    }

    return response;
  }

  public void disconnectClients(List clients, String message)
  {
  }

  public String list() throws RemoteException {
     return server.list();
   }

   public void sync() throws RemoteException {
     server.sync();
   }

   public void server(String host, String port) throws RemoteException {
     server.server(host, port);
   }
   public void addFactory(int domain, Map info) throws RemoteException {
     // domain and info pass through unchanged; their meaning is decided by JMSServer.addFactory.
     server.addFactory(domain,info);
   }
   
   public void removeFactory(String location) throws RemoteException {
     server.removeFactory(location);
   }
   public void addDestination(boolean isQ, Map info) throws RemoteException {
     server.addDestination(isQ,info);
   }
   public void removeDestination(String name) throws RemoteException {
     server.removeDestination(name);
   }
   
}
