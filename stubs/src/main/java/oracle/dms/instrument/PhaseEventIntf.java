// Stands in for the monitoring library's phase event interface
// (oracle.dms.instrument.PhaseEventIntf).
package oracle.dms.instrument;

public interface PhaseEventIntf extends SensorIntf
{
  /** Starts one run of the phase and returns the token that stop takes. */
  long start();

  /** Ends the run that start returned token for. */
  void stop( long token );
}
