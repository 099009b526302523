/*
 * Fixed snapshot of a current value and its high and low water marks. BoundedRangeStatisticImpl
 * extends it and appends its bounds to the string built here.
 */
package oracle.oc4j.admin.management.shared.statistic;

import javax.management.j2ee.statistics.RangeStatistic;

/**
 * A current value with the highest and lowest it reached since the sampling started (JSR-77
 * RangeStatistic).
 */
public class RangeStatisticImpl
  extends StatisticImpl
  implements RangeStatistic
{
  private final long highWaterMark;
  private final long lowWaterMark;
  private final long current;

  /**
   * The marks and the current value are stored as passed, and the constructor does not compare
   * them, so their order is up to the caller.
   */
  public RangeStatisticImpl( String name, String unit, String description, long startTime, long lastSampleTime, long highWaterMark, long lowWaterMark, long current )
  {
    super( name, unit, description, startTime, lastSampleTime );
    this.highWaterMark = highWaterMark;
    this.lowWaterMark = lowWaterMark;
    this.current = current;
  }

  public long getHighWaterMark()
  {
    return highWaterMark;
  }

  public long getLowWaterMark()
  {
    return lowWaterMark;
  }

  public long getCurrent()
  {
    return current;
  }

  /**
   * Package-private so that StatisticImpl.toString and the bounded subclass can call it; current
   * 5, high 9 and low 1 give "current=5, highWaterMark=9, lowWaterMark=1".
   */
  String values()
  {
    return "current=" + current + ", highWaterMark=" + highWaterMark + ", lowWaterMark=" + lowWaterMark;
  }
}
