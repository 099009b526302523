package com.dorbevel.util;

/**
 * Runnable wrapper used for latency measuring.
 */
class LatencyMeasuredRunnable implements Runnable
{
  /** Reference to LatencyMetricCollector to add latency measurements. */
  private static final LatencyMetricCollector m_latencyMetricCollector =
          LatencyMetricCollector.getInstance();

  /** The Runnable to run. */
  private final Runnable m_target;

  /** The time this Runnable was created. */
  private final long m_timePooled;

  LatencyMeasuredRunnable(Runnable target)
  {
    m_target = target;
    // The start of the wait is the moment of wrapping, not of queuing by the caller.
    m_timePooled = System.currentTimeMillis();
  }

  /**
   * Runs the Runnable, and add the measured latency to the latency metric collection.
   */
  public void run()
  {
    long latency = System.currentTimeMillis() - m_timePooled;
    // Only the wait before execution is recorded, not the target's own run time.
    m_latencyMetricCollector.addMeasurement( latency );
    m_target.run();
  }
}
