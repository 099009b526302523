package com.dorbevel.server.multicastjms;

import java.io.IOException;
import java.net.InetAddress;

import javax.jms.JMSException;
import javax.jms.XATopicConnection;

/**
 * A topic connection to the JMS server at an address and port, logged in as a user: the server
 * passes it the messages of the topics its subscribers are interested in. It hands out XA
 * sessions too.
 */
public class PointcastXATopicConnection
  extends DorbevelTopicConnection
  implements XATopicConnection
{
  public
  PointcastXATopicConnection(InetAddress address, int port, String username, String password)
    throws IOException, JMSException
  {
    super(new RemoteJMSServer(address, port, username, password));
  }
}
