package com.dorbevel.server.multicastjms;

import com.dorbevel.server.multicastjms.deployment.ConnectionFactoryConfig;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;

/**
 * Base of the connection factories: the address and port of the JMS server their connections
 * reach, the user those log in as, and the server the factory was configured in, which its local
 * connections reach directly.
 */
public abstract class DorbevelConnectionFactory
  implements ConnectionFactory
{
  protected InetAddress address;
  protected int port;
  protected String username;
  protected String password;
  protected JMSServer server;

  /**
   * From jms.xml: a factory without a host reaches the server it is configured in.
   */
  protected
  DorbevelConnectionFactory(ConnectionFactoryConfig f, JMSServer server)
    throws UnknownHostException, InstantiationException
  {
    this(JMSServer.address(f.getHost(), server), f.getPort(), f.getUsername(), f.getPassword());

    this.server = server;
  }

  protected
  DorbevelConnectionFactory(InetAddress address, int port, String username, String password)
  {
    this.address = address;
    this.port = port;
    this.username = username;
    this.password = password;
  }

  public
  Connection createConnection()
    throws JMSException
  {
    return createConnection(username, password);
  }
}
