// Stands in for the monitoring library's state interface (oracle.dms.instrument.StateIntf).
package oracle.dms.instrument;

public interface StateIntf
{
  /** Sets the value that Spy reads as "<name>.value". */
  void update( Object value );

  /** Adds delta to a numeric value. */
  void increment( int delta );
}
