package oracle.oc4j.admin.jmx.server;

import javax.management.ListenerNotFoundException;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;

/**
 * The listeners of one MBean that broadcasts notifications: fireEvent hands a notification to
 * each listener whose filter lets it through, with the listener's handback.
 */
public class BroadcasterDelegate
{
  private final NotificationBroadcasterSupport support = new NotificationBroadcasterSupport();

  public void addNotificationListener( NotificationListener listener, NotificationFilter filter, Object handback )
    throws IllegalArgumentException
  {
    support.addNotificationListener( listener, filter, handback );
  }

  /**
   * Removes every registration of the listener.
   */
  public void removeNotificationListener( NotificationListener listener )
    throws ListenerNotFoundException
  {
    support.removeNotificationListener( listener );
  }

  public void fireEvent( Notification event )
  {
    support.sendNotification( event );
  }
}
