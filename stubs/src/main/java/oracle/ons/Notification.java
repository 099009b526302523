// Stands in for the notification service's message (oracle.ons.Notification): a type, properties
// that subscribers' interests are matched against, and the body the subscribers read.
package oracle.ons;

import java.util.HashMap;
import java.util.Map;

public class Notification
{
  private final String type;
  private final Map properties = new HashMap();
  private final byte[] body;

  /** The affected components and instances are not kept: no subscriber reads them. */
  public Notification( String type, String affectedComponents, String affectedInstances, byte[] body )
  {
    this.type = type;
    this.body = body;
  }

  public String type()
  {
    return type;
  }

  public byte[] body()
  {
    return body;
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
