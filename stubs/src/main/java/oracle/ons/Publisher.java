// Stands in for the notification service's publisher (oracle.ons.Publisher): hands a notification
// to every subscriber in this process whose interest it matches.
package oracle.ons;

public class Publisher
{
  private final String component;

  public Publisher( String component )
  {
    this.component = component;
  }

  /** Marks the notification with this publisher's component as "generatingComponent". */
  public void publish( Notification notification )
  {
    if( notification.getProperty( "generatingComponent" ) == null )
      notification.setProperty( "generatingComponent", component );
    Subscriber.deliver( notification );
  }
}
