// Stands in for the monitoring library's sensor interface (oracle.dms.instrument.SensorIntf).
package oracle.dms.instrument;

public interface SensorIntf
{
  /** Asks for every derived metric; the value the callers pass to deriveMetric (0x1FF). */
  int all = 0x1FF;

  /**
   * Chooses the derived metrics a sensor reports. Here every sensor always keeps all of them, the
   * only choice the callers make.
   */
  void deriveMetric( int metrics );
}
