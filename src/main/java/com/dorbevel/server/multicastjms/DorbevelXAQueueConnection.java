/*
 * Queue connection that adds creation of XA queue sessions to DorbevelQueueConnection, connecting
 * with the same server address, port and credentials.
 */
package com.dorbevel.server.multicastjms;

import java.net.InetAddress;

import javax.jms.JMSException;
import javax.jms.XAQueueConnection;
import javax.jms.XAQueueSession;

/**
 * Also see DorbevelQueueConnection
 * 
 */

public class DorbevelXAQueueConnection extends DorbevelQueueConnection 
implements XAQueueConnection
{
  public
  DorbevelXAQueueConnection(InetAddress server, int port, final String user, final String pw)
    throws JMSException
  {
    super(server, port, user, pw);
  }

  public
  XAQueueSession createXAQueueSession()
  {
    // Each call returns a new XA session bound to this connection.
    return new DorbevelXAQueueSession(this);
  }
}
