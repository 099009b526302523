/*
 * Creates topic connections: the no-argument form uses the user and password given to the factory,
 * and both forms go through makeConnection with false and 1.
 */
package com.dorbevel.server.jms;

import java.net.InetAddress;

import javax.jms.JMSException;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;

public class DorbevelTopicConnectionFactory
  extends DorbevelConnectionFactory
  implements TopicConnectionFactory
{
  DorbevelTopicConnectionFactory( InetAddress host, int port, String user, String pass, String clientID )
  {
    super( host, port, user, pass, clientID );
  }

  public TopicConnection createTopicConnection()
    throws JMSException
  {
    return createTopicConnection( user(), pass() );
  }

  public TopicConnection createTopicConnection( String user, String pass )
    throws JMSException
  {
    // The XA factories pass true where this passes false.
    return makeConnection( user, pass, false, 1 );
  }

  static final long serialVersionUID = 1L;
}
