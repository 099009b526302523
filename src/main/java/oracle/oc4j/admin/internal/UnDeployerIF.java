package oracle.oc4j.admin.internal;

/**
 * Removes a deployed module from the server.
 */
public interface UnDeployerIF
{
  public void execute()
    throws DeployerException;

  public void addNotificationHandler( DeployerNotificationHandlerIF handler );
}
