package com.dorbevel.server.cluster;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TopicSession;

/**
 * What a clustered service reaches the cluster through: the session its messages are created in,
 * sending to the other servers, and the servers known so far.
 */
public interface ClusteredServiceContext
{
  public TopicSession getSession();

  /**
   * Publishes the message to the other servers with the given service name as its JMS type.
   */
  public void send(Message message, String type)
    throws JMSException;

  public ServerIdentification[] getKnownPeers();
}
