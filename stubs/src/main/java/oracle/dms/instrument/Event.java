// Stands in for the monitoring library's event (oracle.dms.instrument.Event): counts occurrences
// in memory; Spy reads "<name>.count" (Integer).
package oracle.dms.instrument;

public class Event extends Sensor
{
  private int count;

  private Event( String name )
  {
    super( name );
  }

  /** Returns the event at path, its noun made if missing. */
  public static Event create( String path, String description )
  {
    String[] name = new String[1];
    return (Event)Noun.holder( path, name ).sensor( name[0], new Event( name[0] ) );
  }

  public synchronized void occurred()
  {
    count++;
  }

  synchronized Object metric( String field )
  {
    return "count".equals( field ) ? Integer.valueOf( count ) : null;
  }

  String[] fields()
  {
    return new String[] { "count" };
  }
}
