// Part of the stand-in for the monitoring library (oracle.dms.instrument): what states, phase
// events and events share. Each sensor lives in one noun under its name.
package oracle.dms.instrument;

abstract class Sensor implements SensorIntf
{
  final String name;

  Sensor( String name )
  {
    this.name = name;
  }

  public void deriveMetric( int metrics )
  {
  }

  /** Returns the metric named field ("value", "time", "count", ...), or null. */
  abstract Object metric( String field );

  /** The metric names this sensor reports, for dumps. */
  abstract String[] fields();

  public String toString()
  {
    StringBuffer b = new StringBuffer();
    String[] fields = fields();
    for( int i = 0; i < fields.length; i++ )
      b.append( i == 0 ? "" : " " ).append( name ).append( '.' ).append( fields[i] ).append( '=' ).append( metric( fields[i] ) );
    return b.toString();
  }
}
