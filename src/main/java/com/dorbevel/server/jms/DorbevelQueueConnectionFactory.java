/*
 * Creates queue connections. The no-argument form uses the user and password stored in the
 * factory, and both forms end in makeConnection with false and 0.
 */
package com.dorbevel.server.jms;

import java.net.InetAddress;

import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;

public class DorbevelQueueConnectionFactory
  extends DorbevelConnectionFactory
  implements QueueConnectionFactory
{
  DorbevelQueueConnectionFactory( InetAddress host, int port, String user, String pass, String clientID )
  {
    super( host, port, user, pass, clientID );
  }

  public QueueConnection createQueueConnection()
    throws JMSException
  {
    return createQueueConnection( user(), pass() );
  }

  public QueueConnection createQueueConnection( String user, String pass )
    throws JMSException
  {
    return makeConnection( user, pass, false, 0 );
  }

  static final long serialVersionUID = 1L;
}
