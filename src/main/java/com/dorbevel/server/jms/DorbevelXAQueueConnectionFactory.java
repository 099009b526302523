/*
 * Extends the queue factory with XA connections: createXAQueueConnection calls makeConnection with
 * true and 0, and createXAConnection calls it with true and 2, as DorbevelXAConnectionFactory
 * does. Both no-argument forms use the user and password given to the factory.
 */
package com.dorbevel.server.jms;

import java.net.InetAddress;

import javax.jms.JMSException;
import javax.jms.XAConnection;
import javax.jms.XAQueueConnection;
import javax.jms.XAQueueConnectionFactory;

public final class DorbevelXAQueueConnectionFactory
  extends DorbevelQueueConnectionFactory
  implements XAQueueConnectionFactory
{
  DorbevelXAQueueConnectionFactory( InetAddress host, int port, String user, String pass, String clientID )
  {
    super( host, port, user, pass, clientID );
  }

  public XAQueueConnection createXAQueueConnection()
    throws JMSException
  {
    return createXAQueueConnection( user(), pass() );
  }

  public XAQueueConnection createXAQueueConnection( String user, String pass )
    throws JMSException
  {
    // The result is cast to XAQueueConnection, so makeConnection must return one for these
    // arguments.
    return (XAQueueConnection) makeConnection( user, pass, true, 0 );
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
