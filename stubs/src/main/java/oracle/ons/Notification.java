// Stands in for the notification service's message (oracle.ons.Notification): a type and
// properties that subscribers' interests are matched against.
package oracle.ons;

import java.util.HashMap;
import java.util.Map;

public class Notification
{
  private final String type;
  private final Map properties = new HashMap();

  /** Only the type and the properties are kept: no caller reads the other parts back. */
  public Notification( String type, String affectedComponents, String affectedInstances, byte[] body )
  {
    this.type = type;
  }

  public String type()
  {
    return type;
  }

  public synchronized void setProperty( String name, String value )
  {
    properties.put( name, value );
  }

  synchronized String getProperty( String name )
  {
    return (String)properties.get( name );
  }
}
