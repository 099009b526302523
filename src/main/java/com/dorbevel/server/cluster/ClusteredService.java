package com.dorbevel.server.cluster;

import javax.jms.Message;

/**
 * A service that shares its state with the other servers of the cluster. The ClusterListener hands
 * it the messages whose JMS type is the service's name.
 */
public interface ClusteredService
{
  public String getName();

  /**
   * Called when the service is added to a ClusterListener, which is then the context it sends
   * through.
   */
  public void setContext(ClusteredServiceContext context);

  public void receive(Message message);
}
