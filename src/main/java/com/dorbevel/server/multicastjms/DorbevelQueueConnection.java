package com.dorbevel.server.multicastjms;

import java.net.InetAddress;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.XAQueueSession;
import javax.jms.XASession;

/**
 * A queue connection to the JMS server at an address and port, logged in as a user; its local
 * subclass reaches the server of its own VM directly. Its XA subclasses hand out XA sessions too.
 *
 * @see javax.jms.QueueConnection
 */

public class DorbevelQueueConnection
  extends DorbevelConnection
  implements QueueConnection
{
  public
  DorbevelQueueConnection(InetAddress server, int port, String user, String pw)
    throws JMSException
  {
    super(RemoteJMSServer.connect(server, port, user, pw));
  }

  protected
  DorbevelQueueConnection(JMSServer server)
    throws JMSException
  {
    super(server);
  }

  public
  QueueSession createQueueSession(boolean transacted, int acknowledgeMode)
  {
    return new DorbevelQueueSession(this, transacted, acknowledgeMode);
  }

  public
  Session createSession(boolean transacted, int acknowledgeMode)
  {
    return createQueueSession(transacted, acknowledgeMode);
  }

  public
  XAQueueSession createXAQueueSession()
  {
    return new DorbevelXAQueueSession(this);
  }

  public
  XASession createXASession()
  {
    return createXAQueueSession();
  }

  public
  ConnectionConsumer createConnectionConsumer(Queue queue, String messageSelector, ServerSessionPool pool, int maxMessages)
    throws JMSException
  {
    throw unsupported("A connection consumer");
  }
}
