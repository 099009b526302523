package oracle.oc4j.admin.jmx.server;

import javax.management.ListenerNotFoundException;
import javax.management.MBeanNotificationInfo;
import javax.management.Notification;
import javax.management.NotificationBroadcaster;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;

/**
 * Base of an MBean that sends notifications: listeners register through the MBean server, and
 * triggerEvent sends them a notification. Subclasses describe what they send by overriding
 * getNotificationInfo.
 */
public abstract class BroadcasterBase
  implements NotificationBroadcaster
{
  private final BroadcasterDelegate delegate = new BroadcasterDelegate();

  public void addNotificationListener( NotificationListener listener, NotificationFilter filter, Object handback )
    throws IllegalArgumentException
  {
    delegate.addNotificationListener( listener, filter, handback );
  }

  public void removeNotificationListener( NotificationListener listener )
    throws ListenerNotFoundException
  {
    delegate.removeNotificationListener( listener );
  }

  /**
   * No notification is described by default.
   */
  public MBeanNotificationInfo[] getNotificationInfo()
  {
    return new MBeanNotificationInfo[0];
  }

  protected void triggerEvent( Notification event )
  {
    delegate.fireEvent( event );
  }
}
