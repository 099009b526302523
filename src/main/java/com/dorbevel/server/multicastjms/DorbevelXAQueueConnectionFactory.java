/*
 * Builds XA queue connections, choosing an in-process LocalXAQueueConnection when the factory's
 * address names the JMSServer it was built with and a DorbevelXAQueueConnection to the address and
 * port otherwise. Both createXAQueueConnection methods repeat the same choice, and the generic
 * createXAConnection methods delegate to them.
 */
package com.dorbevel.server.multicastjms;

import com.dorbevel.server.multicastjms.deployment.QueueConnectionFactoryConfig;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.jms.JMSException;
import javax.jms.XAConnection;
import javax.jms.XAQueueConnection;
import javax.jms.XAQueueConnectionFactory;

/**
 * @see javax.jms.XAQueueConnectionFactory
 * @see javax.jms.QueueConnectionFactory
 */

public class DorbevelXAQueueConnectionFactory extends DorbevelQueueConnectionFactory
  implements XAQueueConnectionFactory
{
  public
  DorbevelXAQueueConnectionFactory(QueueConnectionFactoryConfig f, JMSServer server)
    throws UnknownHostException, InstantiationException
  {
    super(f, server);
  }

  public
  DorbevelXAQueueConnectionFactory(InetAddress address, int port, String username, String password)
  {
    super(address, port, username, password);
  }

  public
  XAQueueConnection createXAQueueConnection()
    throws JMSException
  {
    try
    {
      if(server != null &&
        (address.equals(server.getConfig().getAddress()) ||
         (address.equals(InetAddress.getByName("127.0.0.1")) &&
          server.getConfig().getAddress().equals(InetAddress.getByName("0.0.0.0")) &&
          port == server.getConfig().getPort())))
      {
        // If building the local connection throws InstantiationException, or an address lookup
        // fails, the catches below fall through to a remote connection.
        return new LocalXAQueueConnection(server);
      }
    }
    catch(UnknownHostException e)
    {
      // fall back to a remote connection
    }
    catch(InstantiationException e)
    {
      // fall back to a remote connection
    }

    return new DorbevelXAQueueConnection(address, port, username, password);
  }

  /**
   * Takes the same path as the no-argument method; the remote connection is built from the
   * factory's username and password fields.
   */
  public
  XAQueueConnection createXAQueueConnection(String username, String password)
    throws JMSException
  {
    try
    {
      if(server != null &&
         (address.equals(server.getConfig().getAddress()) ||
          (address.equals(InetAddress.getByName("127.0.0.1")) &&
           server.getConfig().getAddress().equals(InetAddress.getByName("0.0.0.0")) &&
           port == server.getConfig().getPort())))
      {
        return new LocalXAQueueConnection(server);
      }
    }
    catch(UnknownHostException e)
    {
      // fall back to a remote connection
    }
    catch(InstantiationException e)
    {
      // fall back to a remote connection
    }
    
    return new DorbevelXAQueueConnection(address, port, username, password);
  }

  /**
   * The generic XA entry point hands out a queue connection through the same local-or-remote
   * choice.
   */
  public
  XAConnection createXAConnection()
    throws JMSException
  {
    return createXAQueueConnection();
  }

  public
  XAConnection createXAConnection(String username, String password)
    throws JMSException
  {
    return createXAQueueConnection(username, password);
  }
}
