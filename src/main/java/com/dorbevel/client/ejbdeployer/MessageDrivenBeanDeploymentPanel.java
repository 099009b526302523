package com.dorbevel.client.ejbdeployer;

import com.dorbevel.client.eardeployer.ApplicationInstallationClient;
import com.dorbevel.server.ejb.deployment.MessageDrivenBeanDescriptor;

/**
 * The deployment settings of a message-driven bean: the destination and connection factory it
 * listens through, its subscription and its pool.
 */
public class MessageDrivenBeanDeploymentPanel
  extends BeanDeploymentPanel
{
  public MessageDrivenBeanDeploymentPanel( MessageDrivenBeanDescriptor bean, ApplicationInstallationClient installation, boolean readOnly )
  {
    super( bean, "Message-driven bean",
           new String[] { "Destination location", "destinationLocation", "Connection factory location", "connectionFactoryLocation",
                          "Subscription name", "subscriptionName", "Resource user", "resUser", "Resource password", "resPassword",
                          "Listener threads", "lsnrThreads", "Transaction timeout", "txnTimeout" }, readOnly );
  }
}
