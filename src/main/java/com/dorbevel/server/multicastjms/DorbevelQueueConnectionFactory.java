package com.dorbevel.server.multicastjms;

import com.dorbevel.server.multicastjms.deployment.QueueConnectionFactoryConfig;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;

/**
 * Makes queue connections to the JMS server at an address and port: a local one when that is the
 * server this factory was configured in, else one over a socket, logged in as the factory's user.
 *
 * @see javax.jms.QueueConnectionFactory
 */

public class DorbevelQueueConnectionFactory
  extends DorbevelConnectionFactory
  implements QueueConnectionFactory
{
  public
  DorbevelQueueConnectionFactory(QueueConnectionFactoryConfig f, JMSServer server)
    throws UnknownHostException, InstantiationException
  {
    super(f, server);
  }

  public
  DorbevelQueueConnectionFactory(InetAddress address, int port, String username, String password)
  {
    super(address, port, username, password);
  }

  public
  QueueConnection createQueueConnection()
    throws JMSException
  {
    return createQueueConnection(username, password);
  }

  public
  QueueConnection createQueueConnection(String username, String password)
    throws JMSException
  {
    try
    {
      if(server != null && server.isAt(address, port))
        return new LocalXAQueueConnection(server);
    }
    catch(InstantiationException e)
    {
      // fall back to a remote connection
    }

    return new DorbevelQueueConnection(address, port, username, password);
  }

  public
  Connection createConnection(String username, String password)
    throws JMSException
  {
    return createQueueConnection(username, password);
  }
}
