package oracle.oc4j.admin.jmx.shared.deploy;

import java.io.Serializable;

import javax.management.ObjectName;

/**
 * The user data of a deployment or state notification: the managed object it is about and either
 * the progress of the operation (percent, 100 when it has ended) or the error that stopped it.
 */
public class NotificationUserData
  implements Serializable
{
  static final long serialVersionUID = 1L;

  private ObjectName targetObjectName;
  private int percent;
  private Throwable error;

  public NotificationUserData( ObjectName targetObjectName, int percent )
  {
    this.targetObjectName = targetObjectName;
    this.percent = percent;
  }

  public NotificationUserData( ObjectName targetObjectName, Throwable error )
  {
    this.targetObjectName = targetObjectName;
    this.error = error;
  }

  public ObjectName getTargetObjectName()
  {
    return targetObjectName;
  }

  public int getPercent()
  {
    return percent;
  }

  /**
   * The error that stopped the operation, or null.
   */
  public Throwable getError()
  {
    return error;
  }

  public String toString()
  {
    return targetObjectName + ( error == null ? ": " + percent + "%" : ": " + error );
  }
}
