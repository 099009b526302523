package com.dorbevel.util;

import java.util.Map;

import oracle.oc4j.api.MetricCollector;

/**
 * Metric collector that focusses on the measured latency.
 */
public class LatencyMetricCollector implements MetricCollector
{
  /** Parameter for the median time (msec), after how much time the metric would be 50%. */
  public static final String KEY_MEDIAN_LATENCY_MILLIS="median-latency";

  /** Default value for the median-latency parameter. The value is in msec. */
  public static final int DEFAULT_MEDIAN_LATENCY_MILLIS=500;

  /** Value of the KEY_MEDIAN_LATENCY_MILLIS parameter currently used to calculate the metric. */
  private int m_medianLatencyMillis=DEFAULT_MEDIAN_LATENCY_MILLIS;
  
  /** 
   * Parameter that defines the importance of previously calculated metrics 
   * The actual metric to report is calculated as a weighted average between
   * the metric calculated this round, and the metric calculated last round.
   */
  public static final String KEY_HISTORY_PROPORTION="history-proportion";
  
  /** Default value for the history-proportion parameter. */
  public static final float DEFAULT_HISTORY_PROPORTION = 0.33333334f;
  
  /** Value of the KEY_HISTORY_PROPORTION parameter currently used to calculate the metric. */
  private float m_historyProportion=DEFAULT_HISTORY_PROPORTION;

  /** The one-and-only instance. */
  private static final LatencyMetricCollector m_instance = new LatencyMetricCollector();
  
  /** True when metric is enabled. */
  private boolean m_enabled=false;
  
  /** Sum of all latency times measured in the current report period. */
  private long m_sumOfLatencies=0;
  
  /** Number of latencies measured in the current report period. */
  private int m_numberOfMeasurements;
  
  /** The metric calculated for the previous reporting round. */
  private int m_previousMetric = INITIAL_METRIC;
  
  /** Returns the singleton instance of this collector. */
  public static LatencyMetricCollector getInstance()
  {
    return m_instance;
  }

  /** Constructs the singleton instance. */
  private LatencyMetricCollector()
  {
    if ( DEBUG )
    {
      System.out.println( "LatencyMetricCollector Constructor, enabled=" + m_enabled );
    }  
  }
  
  /** Sets the parameters for this collector. */
  public void setParameters(Map params)
  {
    // Get the value for our KEY_MEDIAN_LATENCY_MILLIS parameter
    String medianLatencyString=(String)params.get(KEY_MEDIAN_LATENCY_MILLIS);
    if ( DEBUG )
    {
      System.out.println( "LatencyMetricCollector: parameter "+KEY_MEDIAN_LATENCY_MILLIS+
        " is " + medianLatencyString);
    }

    // If is specified, parse it.
    if (medianLatencyString != null)
    {
      // Must be a positive integer value.
      try
      {
        int medianLatency=Integer.parseInt(medianLatencyString);
        if (medianLatency <=0 )
        {
          // Value <= 0: ignore.
          System.err.println("LatencyMetricCollector: parameter "+medianLatencyString+
                             " is incorrect (should be a positive integer value");
          // Like a non-numeric value, this only skips this parameter.
        }
        else
        {
          // Positive value specified: use that.
          m_medianLatencyMillis=medianLatency;
        }
      }
      catch (NumberFormatException nfe)
      {
        System.err.println( "LatencyMetricCollector: parameter "+medianLatencyString+
                            " is incorrect (should be a positive integer value)");
      }
    }
    
    // Get the value for our KEY_HISTORY_PROPORTION parameter
    String historyProportionString=(String)params.get(KEY_HISTORY_PROPORTION);
    if ( DEBUG )
    {
      System.out.println( "LatencyMetricCollector: parameter "+KEY_HISTORY_PROPORTION+
        " is " + historyProportionString);
    }

    // If is specified, parse it.
    if (historyProportionString != null)
    {
      // Must be a positive floating point value.
      try
      {
        float historyProportion=Float.parseFloat(historyProportionString);
        // Only values <= 0 are rejected here.
        if (historyProportion <=0.0f )
        {
          // Value <= 0: ignore.
          System.err.println( "LatencyMetricCollector: parameter "+historyProportionString+
                              " is incorrect (should be a floating point value between 0.0 and 1.0)");
          return;
        }
        else
        {
          // Positive value specified: use that.
          m_historyProportion=historyProportion;
        }
      }
      catch (NumberFormatException nfe)
      {
        System.err.println( "LatencyMetricCollector: parameter "+historyProportionString+
                            " is incorrect (should be a floating point value between 0.0 and 1.0)");
      }
    }
    
  }

  /** Returns if this collector is enabled or not. */
  public boolean isEnabled() 
  {
    return m_enabled;
  }
  
  /** Sets if this collector is enabled or not. */
  public void setEnabled(boolean enabled) 
  {
    if ( DEBUG )
    {
      System.out.println( "LatencyMetricCollector.setEnabled to " + enabled);
    }

    m_enabled = enabled;
  }

  /**
   * Adds a latency measurement to the collection. Called from LatencyMeasuredRunnable.
   * 
   * @param latency latency time in milliseconds
   */
  synchronized void addMeasurement(long latency)
  {
    m_sumOfLatencies+=latency;
    m_numberOfMeasurements++;
  }
  
  /** Returns the metric for this collector, calculated about the collection since the last call. */
  public synchronized int getMetric()
  {
    // With no measurements the previous metric is repeated unchanged, so history does not decay
    // between idle rounds.
    if (m_numberOfMeasurements==0)
    {
      // No data gathered this round: return previous result
      if ( DEBUG )
      {
        System.out.println( "Metric: No measurements available, returning previous value:" +
                            m_previousMetric);
      }
      return m_previousMetric;
    }
    else
    {
      // Calculate metric this round.
      float averageLatencyMillis=(float)m_sumOfLatencies/m_numberOfMeasurements;
      // Metric is 100/(1 + average/median): with a median of 500, an average of 0 gives 100, 500
      // gives 50, and 1500 gives 25.
      int metricThisRound=Math.round(100.0f/(1.0f+averageLatencyMillis/m_medianLatencyMillis));

      // Calculate weighted average of metric this round with metric last round
      int returnedMetric=Math.round((1f-m_historyProportion)*metricThisRound+
                       m_historyProportion*m_previousMetric);

      if ( DEBUG )
      {
        System.out.println( "Metric: current average latency(ms)="+averageLatencyMillis);
        System.out.println( "Metric: previous metric="+m_previousMetric);
        System.out.println( "Metric: metric this round="+metricThisRound);
      }

      // The sums reset only after the metric is computed, so each call covers the period since the
      // previous call.
      m_previousMetric=returnedMetric;
      m_numberOfMeasurements=0;
      m_sumOfLatencies=0;
      
      // Return this rounds' metric.
      return returnedMetric;
    }
  }
}
