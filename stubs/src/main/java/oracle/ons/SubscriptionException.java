// Stands in for the notification service's exception (oracle.ons.SubscriptionException): an
// interest that cannot be read.
package oracle.ons;

public class SubscriptionException extends Exception
{
  public SubscriptionException( String message )
  {
    super( message );
  }
}
