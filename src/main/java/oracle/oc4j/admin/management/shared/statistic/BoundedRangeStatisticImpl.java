/*
 * Immutable snapshot of a bounded range statistic: the constructor hands the range values to
 * RangeStatisticImpl and keeps the two bounds, which StatisticImpl.toString then shows through
 * values().
 */
package oracle.oc4j.admin.management.shared.statistic;

import javax.management.j2ee.statistics.BoundedRangeStatistic;

/**
 * A range statistic whose value lies between fixed bounds (JSR-77 BoundedRangeStatistic).
 */
public class BoundedRangeStatisticImpl
  extends RangeStatisticImpl
  implements BoundedRangeStatistic
{
  private final long upperBound;
  private final long lowerBound;

  /**
   * The bounds are stored as given, with no check against each other or against the current value.
   */
  public BoundedRangeStatisticImpl( String name, String unit, String description, long startTime, long lastSampleTime, long highWaterMark, long lowWaterMark, long current, long upperBound, long lowerBound )
  {
    super( name, unit, description, startTime, lastSampleTime, highWaterMark, lowWaterMark, current );
    this.upperBound = upperBound;
    this.lowerBound = lowerBound;
  }

  public long getUpperBound()
  {
    return upperBound;
  }

  public long getLowerBound()
  {
    return lowerBound;
  }

  /**
   * Adds the bounds after the range pairs, e.g. "current=5, highWaterMark=9, lowWaterMark=1,
   * upperBound=10, lowerBound=0".
   */
  String values()
  {
    return super.values() + ", upperBound=" + upperBound + ", lowerBound=" + lowerBound;
  }
}
