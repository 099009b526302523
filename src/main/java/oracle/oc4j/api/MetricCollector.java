package oracle.oc4j.api;

import java.util.Map;

/**
 * The interface that represents collector of a metric of utilized resources
 */
public interface MetricCollector {

  static final String OC4J_METRIC_DEBUG_PROPERTY = "oc4j.metric.debug";
  /**
   * Read once, when the interface is initialized; true only if the property is set to "true",
   * ignoring case.
   */
  static final boolean DEBUG = Boolean.getBoolean(OC4J_METRIC_DEBUG_PROPERTY);
  static final String OC4J_INITIAL_METRIC_PROPERTY = "oc4j.metric.initial";
  /**
   * Defaults to 50 when the property is unset or not a valid integer. It is read once, so later
   * property changes have no effect.
   */
  public static final int INITIAL_METRIC = Integer.getInteger(OC4J_INITIAL_METRIC_PROPERTY, 50).intValue();

  /**
   * Returns state of metric collector:
   *    enabled or disabled.
   * @return state of metric collector
   */
  public boolean isEnabled();

  /**
   * Set state of metric collector
   *    on or off.
   * @param enable - true if metric collector should be enabled
   */
  public void setEnabled( boolean enable);

  /**
   * Set parameters if they have not been set previously
   * Used to initialize parameters from configuration file
   * @param parameters - Map of the parameters
   *           Implementation specific
   * @throws IllegalArgumentException - if some parameter is illegal
   */
  public void setParameters( Map parameters )
      throws IllegalArgumentException;

  /**
   * The method returns metric of resource utilization.
   *
   * @return metric of resource utilization
   */
  public int getMetric();

}
