package oracle.oc4j.admin.management.callbackinterfaces;

/**
 * What the JVM managed object asks the server running in it.
 */
public interface JVMCallBackIf
{
  /**
   * The id of the server among the members of its cluster.
   */
  public long getClusterID();

  /**
   * Makes the server look at once for changed applications and configuration.
   */
  public void forceCheckForUpdates();

  /**
   * The port the RMI server listens on, or -1 when there is none.
   */
  public int getRMIPort();
}
