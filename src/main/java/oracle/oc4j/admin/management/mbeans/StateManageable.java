package oracle.oc4j.admin.management.mbeans;

/**
 * The JSR-77 state model of a managed object: its state (0 starting, 1 running, 2 stopping,
 * 3 stopped, 4 failed), when it was started (milliseconds), and the operations that start and stop
 * it.
 */
public interface StateManageable
{
  public int getstate();

  public long getstartTime();

  public void start();

  /**
   * Starts the object and every object it contains.
   */
  public void startRecursive();

  public void stop();
}
