package com.dorbevel.server.multicastjms;

import com.dorbevel.server.multicastjms.deployment.TopicConnectionFactoryConfig;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.SecureRandom;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;

/**
 * Makes topic connections: a local one to the JMS server this factory was configured in when the
 * address and port are that server's, a multicast one when the address is a multicast group, else
 * one over a socket to the JMS server at the address, logged in as the factory's user. The
 * multicast connections send as the factory's id.
 *
 * @see javax.jms.TopicConnectionFactory
 */

public class DorbevelTopicConnectionFactory
  extends DorbevelConnectionFactory
  implements TopicConnectionFactory
{
  protected long id;

  /**
   * From jms.xml; the id is the clientID attribute's hash, or a random one without it.
   */
  public
  DorbevelTopicConnectionFactory(TopicConnectionFactoryConfig f, JMSServer server)
    throws UnknownHostException, InstantiationException
  {
    super(f, server);

    id = f.getClientID() != null ? f.getClientID().hashCode() : new SecureRandom().nextLong();
  }

  public
  DorbevelTopicConnectionFactory(InetAddress address, int port, int sessionNumber, String username, String password)
  {
    super(address, port, username, password);

    this.id = sessionNumber;
  }

  public
  TopicConnection createTopicConnection()
    throws JMSException
  {
    return createTopicConnection(username, password);
  }

  public
  TopicConnection createTopicConnection(String username, String password)
    throws JMSException
  {
    try
    {
      if(server != null && server.isAt(address, port))
        return new LocalTopicConnection(server);
    }
    catch(InstantiationException e)
    {
      // fall back to a remote connection
    }

    try
    {
      if(address.isMulticastAddress())
        return new MulticastTopicConnection(address, port, id);

      return new PointcastXATopicConnection(address, port, username, password);
    }
    catch(IOException e)
    {
      JMSException error = new JMSException("Unable to connect to " + address + ":" + port + ": " + e.getMessage());
      error.setLinkedException(e);
      throw error;
    }
  }

  public
  Connection createConnection(String username, String password)
    throws JMSException
  {
    return createTopicConnection(username, password);
  }
}
