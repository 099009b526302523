/*
 * Topic connection factory that also makes XA connections. Each no-argument creator uses the
 * factory's configured user and password. Every creator calls makeConnection with the XA flag set,
 * asking for domain 1 (topic) for an XATopicConnection and domain 2 (unified) for an XAConnection,
 * and casts the result.
 */
package com.dorbevel.server.jms;

import java.net.InetAddress;

import javax.jms.JMSException;
import javax.jms.XAConnection;
import javax.jms.XATopicConnection;
import javax.jms.XATopicConnectionFactory;

public final class DorbevelXATopicConnectionFactory
  extends DorbevelTopicConnectionFactory
  implements XATopicConnectionFactory
{
  DorbevelXATopicConnectionFactory( InetAddress host, int port, String user, String pass, String clientID )
  {
    super( host, port, user, pass, clientID );
  }

  public XATopicConnection createXATopicConnection()
    throws JMSException
  {
    return createXATopicConnection( user(), pass() );
  }

  public XATopicConnection createXATopicConnection( String user, String pass )
    throws JMSException
  {
    return (XATopicConnection) makeConnection( user, pass, true, 1 );
  }

  public XAConnection createXAConnection()
    throws JMSException
  {
    return createXAConnection( user(), pass() );
  }

  public XAConnection createXAConnection( String user, String pass )
    throws JMSException
  {
    return (XAConnection) makeConnection( user, pass, true, 2 );
  }

  static final long serialVersionUID = 1L;
}
