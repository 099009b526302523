package oracle.oc4j.api;

import com.dorbevel.util.LatencyMetricCollector;

import java.util.Map;

/**
 * Adapter class for the LatencyMetricCollector
 *
 * @see LatencyMetricCollector
 */
public class LatencyCollector implements MetricCollector {
  /**
   * Returns TRUE if latency metric collector is enabled and FALSE otherwise
   */
  public boolean isEnabled(){
    // Every call goes to the shared LatencyMetricCollector instance, so all LatencyCollector
    // objects read and change one state.
    return LatencyMetricCollector.getInstance().isEnabled();
  }

  public void setEnabled( boolean enable) {
    LatencyMetricCollector.getInstance().setEnabled(enable);
  }

  public void setParameters( Map parameters ) {
    LatencyMetricCollector.getInstance().setParameters(parameters);
  }

  public int getMetric() {
    return LatencyMetricCollector.getInstance().getMetric();
  } 
  

}
