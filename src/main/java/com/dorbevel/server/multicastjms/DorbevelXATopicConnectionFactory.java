/*
 * Builds XA topic connections, choosing an in-process LocalXATopicConnection when the factory's
 * address names the JMSServer it was built with. Otherwise a multicast address yields a
 * MulticastXATopicConnection using id, and any other address yields a PointcastXATopicConnection
 * using the factory's username and password. Both createXATopicConnection methods make the same
 * choice, and the generic createXAConnection methods delegate to them.
 */
package com.dorbevel.server.multicastjms;

import com.dorbevel.server.multicastjms.deployment.TopicConnectionFactoryConfig;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.jms.JMSException;
import javax.jms.XAConnection;
import javax.jms.XATopicConnection;
import javax.jms.XATopicConnectionFactory;

/**
 * @see javax.jms.XATopicConnectionFactory
 * @see javax.jms.TopicConnectionFactory
 */

public class DorbevelXATopicConnectionFactory extends DorbevelTopicConnectionFactory
  implements XATopicConnectionFactory
{
  public
  DorbevelXATopicConnectionFactory(TopicConnectionFactoryConfig f, JMSServer server)
    throws UnknownHostException, InstantiationException
  {
    super(f, server);
  }

  public
  DorbevelXATopicConnectionFactory(InetAddress address, int port, int sessionNumber, String username, String password)
  {
    super(address, port, sessionNumber, username, password);
  }

  public
  XATopicConnection createXATopicConnection()
    throws JMSException
  {
    try
    {
      if(server != null &&
        (address.equals(server.getConfig().getAddress()) ||
         (address.equals(InetAddress.getByName("127.0.0.1")) &&
          server.getConfig().getAddress().equals(InetAddress.getByName("0.0.0.0")) &&
          port == server.getConfig().getPort())))
        return new LocalXATopicConnection(server);
    }
    catch(IOException e)
    {
      // fall back to a remote connection
    }
    catch(InstantiationException e)
    {
      // fall back to a remote connection
    }

    try
    {
      if(address.isMulticastAddress())
        return new MulticastXATopicConnection(address, port, id);

      return new PointcastXATopicConnection(address, port, username, password);
    }
    catch(IOException e)
    {
      throw new JMSException("Unable to connect");
    }
  }

  /**
   * Takes the same path as the no-argument method; the point-to-point connection uses the
   * factory's username and password fields.
   */
  public
  XATopicConnection createXATopicConnection(String username, String password)
    throws JMSException
  {
    try
    {
      if(server != null &&
        (address.equals(server.getConfig().getAddress()) ||
         (address.equals(InetAddress.getByName("127.0.0.1")) &&
          server.getConfig().getAddress().equals(InetAddress.getByName("0.0.0.0")) &&
          port == server.getConfig().getPort())))
        return new LocalXATopicConnection(server);
    }
    catch(IOException e)
    {
      // fall back to a remote connection
    }
    catch(InstantiationException e)
    {
      // fall back to a remote connection
    }

    try
    {
      if(address.isMulticastAddress())
        return new MulticastXATopicConnection(address, port, id);

      return new PointcastXATopicConnection(address, port, username, password);
    }
    catch(IOException e)
    {
      throw new JMSException("Unable to connect");
    }
  }

  /**
   * The generic XA entry point hands out a topic connection through the same choice.
   */
  public
  XAConnection createXAConnection()
    throws JMSException
  {
    return createXATopicConnection();
  }

  public
  XAConnection createXAConnection(String username, String password)
    throws JMSException
  {
    return createXATopicConnection(username, password);
  }
}
