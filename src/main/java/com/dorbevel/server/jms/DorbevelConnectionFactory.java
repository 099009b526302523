package com.dorbevel.server.jms;

import java.io.Serializable;
import java.net.InetAddress;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;

/**
 * A connection factory of the server's jms.xml (or of JMSUtils): its connections reach the JMS
 * server at host and port, in the same JVM directly and otherwise over a socket, as the given
 * user unless the caller names one, with the given client ID (none when null). The subclasses
 * are the factories of the queue and topic domains and the XA factories.
 */
public class DorbevelConnectionFactory
  implements ConnectionFactory, Serializable
{
  DorbevelConnectionFactory( InetAddress host, int port, String user, String pass, String clientID )
  {
    m_host = host;
    m_port = port;
    m_user = user;
    m_pass = pass;
    m_clientID = clientID;
  }

  public String toString()
  {
    return getClass().getName().substring( getClass().getName().lastIndexOf( '.' ) + 1 ) + "[" + m_host + ":" + m_port + "," + m_user + ( m_clientID == null ? "" : "," + m_clientID ) + "]";
  }

  public Connection createConnection()
    throws JMSException
  {
    return createConnection( m_user, m_pass );
  }

  public Connection createConnection( String user, String pass )
    throws JMSException
  {
    return makeConnection( user, pass, false, 2 );
  }

  /**
   * A connection of the domain, an XA connection with isXA.
   */
  final DorbevelDomainConnection makeConnection( String user, String pass, boolean isXA, int domain )
    throws JMSException
  {
    return isXA ? new DorbevelXADomainConnection( m_host, m_port, user, pass, m_clientID, domain ) : new DorbevelDomainConnection( m_host, m_port, user, pass, m_clientID, false, domain );
  }

  final String user()
  {
    return m_user;
  }

  final String pass()
  {
    return m_pass;
  }

  private final InetAddress m_host;
  private final int m_port;
  private final String m_user;
  private final String m_pass;
  private final String m_clientID;

  static final long serialVersionUID = 1L;
}
