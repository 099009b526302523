// Stands in for the notification service's subscriber (oracle.ons.Subscriber): receives the
// notifications published in this process that match its interest, an "&" of terms
// ("name=value") each naming a notification property.
package oracle.ons;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class Subscriber
{
  private static final List SUBSCRIBERS = new ArrayList();

  private final String[][] terms;
  private final LinkedBlockingQueue queue = new LinkedBlockingQueue();

  /** The subscription is made at once in this process, so timeout is never waited for. */
  public Subscriber( String interest, String component, long timeout ) throws SubscriptionException
  {
    String[] parts = interest.split( "&" );
    terms = new String[parts.length][];
    for( int i = 0; i < parts.length; i++ )
    {
      String term = parts[i].trim();
      if( !term.startsWith( "(\"" ) || !term.endsWith( "\")" ) || term.indexOf( '=' ) < 0 )
        throw new SubscriptionException( "bad interest term: " + term );
      term = term.substring( 2, term.length() - 2 );
      int eq = term.indexOf( '=' );
      terms[i] = new String[] { term.substring( 0, eq ), term.substring( eq + 1 ) };
    }
    synchronized( SUBSCRIBERS )
    {
      SUBSCRIBERS.add( this );
    }
  }

  /** Waits up to timeout ms for a notification; null if none came. */
  public Notification receive( long timeout )
  {
    try
    {
      return (Notification)queue.poll( timeout, TimeUnit.MILLISECONDS );
    }
    catch( InterruptedException e )
    {
      Thread.currentThread().interrupt();
      return null;
    }
  }

  static void deliver( Notification notification )
  {
    synchronized( SUBSCRIBERS )
    {
      for( Iterator i = SUBSCRIBERS.iterator(); i.hasNext(); )
      {
        Subscriber subscriber = (Subscriber)i.next();
        if( subscriber.matches( notification ) )
          subscriber.queue.add( notification );
      }
    }
  }

  private boolean matches( Notification notification )
  {
    for( int i = 0; i < terms.length; i++ )
      if( !terms[i][1].equals( notification.getProperty( terms[i][0] ) ) )
        return false;
    return true;
  }
}
