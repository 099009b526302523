// Stands in for the monitoring library's state (oracle.dms.instrument.State): a value kept in
// memory under a noun. Spy reads it as "<name>.value"; a numeric state also has "<name>.minValue"
// and "<name>.maxValue" (Double), the lowest and highest values it has held.
package oracle.dms.instrument;

public class State extends Sensor implements StateIntf
{
  private Object value;
  private Double min;
  private Double max;

  private State( String name )
  {
    super( name );
  }

  /** Returns the state at path (its noun made if missing), first setting it to initial if new. */
  public static State create( String path, String units, String description, Object initial )
  {
    String[] name = new String[1];
    return create( Noun.holder( path, name ), name[0], units, description, initial );
  }

  /** Returns the state name of noun, first setting it to initial if new. */
  public static State create( NounIntf noun, String name, String units, String description, Object initial )
  {
    State fresh = new State( name );
    State state = (State)( (Noun)noun ).sensor( name, fresh );
    if( state == fresh )
      state.update( initial );
    return state;
  }

  public synchronized void update( Object value )
  {
    this.value = value;
    if( value instanceof Number )
    {
      double d = ( (Number)value ).doubleValue();
      if( min == null || d < min.doubleValue() )
        min = Double.valueOf( d );
      if( max == null || d > max.doubleValue() )
        max = Double.valueOf( d );
    }
  }

  public synchronized void increment( int delta )
  {
    if( value instanceof Long )
      update( Long.valueOf( ( (Long)value ).longValue() + delta ) );
    else
      update( Integer.valueOf( ( value == null ? 0 : ( (Number)value ).intValue() ) + delta ) );
  }

  synchronized Object metric( String field )
  {
    if( "value".equals( field ) )
      return value;
    if( "minValue".equals( field ) )
      return min;
    if( "maxValue".equals( field ) )
      return max;
    return null;
  }

  String[] fields()
  {
    return new String[] { "value", "minValue", "maxValue" };
  }
}
