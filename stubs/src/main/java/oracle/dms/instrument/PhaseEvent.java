// Stands in for the monitoring library's phase event (oracle.dms.instrument.PhaseEvent): times the
// runs of a phase in memory. Spy reads "<name>.time" (total ms, Long), ".completed" (Integer),
// ".minTime" and ".maxTime" (Long, once a run has completed), ".active" and ".maxActive" (Integer).
package oracle.dms.instrument;

public class PhaseEvent extends Sensor implements PhaseEventIntf
{
  private long time;
  private int completed;
  private long minTime;
  private long maxTime;
  private int active;
  private int maxActive;

  private PhaseEvent( String name )
  {
    super( name );
  }

  /** Returns the phase event at path, its noun made if missing. */
  public static PhaseEvent create( String path, String description )
  {
    String[] name = new String[1];
    return create( Noun.holder( path, name ), name[0], description );
  }

  /** Returns the phase event name of noun. */
  public static PhaseEvent create( NounIntf noun, String name, String description )
  {
    return (PhaseEvent)( (Noun)noun ).sensor( name, new PhaseEvent( name ) );
  }

  /** The token is the start time in milliseconds. */
  public synchronized long start()
  {
    if( ++active > maxActive )
      maxActive = active;
    return System.currentTimeMillis();
  }

  public synchronized void stop( long token )
  {
    long elapsed = System.currentTimeMillis() - token;
    active--;
    time += elapsed;
    if( completed++ == 0 || elapsed < minTime )
      minTime = elapsed;
    if( elapsed > maxTime )
      maxTime = elapsed;
  }

  synchronized Object metric( String field )
  {
    if( "time".equals( field ) )
      return Long.valueOf( time );
    if( "completed".equals( field ) )
      return Integer.valueOf( completed );
    if( "minTime".equals( field ) )
      return completed == 0 ? null : Long.valueOf( minTime );
    if( "maxTime".equals( field ) )
      return completed == 0 ? null : Long.valueOf( maxTime );
    if( "active".equals( field ) )
      return Integer.valueOf( active );
    if( "maxActive".equals( field ) )
      return Integer.valueOf( maxActive );
    return null;
  }

  String[] fields()
  {
    return new String[] { "time", "completed", "minTime", "maxTime", "active", "maxActive" };
  }
}
