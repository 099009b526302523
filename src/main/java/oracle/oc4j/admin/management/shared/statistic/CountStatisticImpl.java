/*
 * Holds one fixed count beside the common statistic fields, and supplies the "count=..." part that
 * StatisticImpl.toString prints.
 */
package oracle.oc4j.admin.management.shared.statistic;

import javax.management.j2ee.statistics.CountStatistic;

/**
 * A count since the sampling started (JSR-77 CountStatistic).
 */
public class CountStatisticImpl
  extends StatisticImpl
  implements CountStatistic
{
  private final long count;

  public CountStatisticImpl( String name, String unit, String description, long startTime, long lastSampleTime, long count )
  {
    super( name, unit, description, startTime, lastSampleTime );
    this.count = count;
  }

  public long getCount()
  {
    return count;
  }

  /**
   * Lists only the count, because StatisticImpl.toString appends the start and sample times
   * itself.
   */
  String values()
  {
    return "count=" + count;
  }
}
