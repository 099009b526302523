package oracle.oc4j.admin.internal;

import javax.management.Notification;

/**
 * Receives the notifications a deployer or undeployer sends as it goes (the Deployer MBean passes
 * them on to its JMX listeners).
 */
public interface DeployerNotificationHandlerIF
{
  public void sendNotification( Notification notification );
}
