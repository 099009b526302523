/*
 * Creates XA connections through makeConnection with true and 2; the no-argument form uses the
 * user and password given to the factory.
 */
package com.dorbevel.server.jms;

import java.net.InetAddress;

import javax.jms.JMSException;
import javax.jms.XAConnection;
import javax.jms.XAConnectionFactory;

public final class DorbevelXAConnectionFactory
  extends DorbevelConnectionFactory
  implements XAConnectionFactory
{
  DorbevelXAConnectionFactory( InetAddress host, int port, String user, String pass, String clientID )
  {
    super( host, port, user, pass, clientID );
  }

  public XAConnection createXAConnection()
    throws JMSException
  {
    return createXAConnection( user(), pass() );
  }

  public XAConnection createXAConnection( String user, String pass )
    throws JMSException
  {
    // The result is cast to XAConnection, so makeConnection must return one for these arguments.
    return (XAConnection) makeConnection( user, pass, true, 2 );
  }

  static final long serialVersionUID = 1L;
}
