package com.dorbevel.server.multicastjms;

import javax.jms.JMSException;
import javax.jms.XATopicConnection;

/**
 * A local topic connection that hands out XA sessions.
 */
public class LocalXATopicConnection
  extends LocalTopicConnection
  implements XATopicConnection
{
  public
  LocalXATopicConnection(JMSServer server)
    throws InstantiationException, JMSException
  {
    super(server);
  }
}
