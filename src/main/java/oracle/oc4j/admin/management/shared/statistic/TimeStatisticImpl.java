package oracle.oc4j.admin.management.shared.statistic;

import javax.management.j2ee.statistics.TimeStatistic;

/**
 * How many times an operation ran and how long it took: the longest, the shortest and all of them
 * together (JSR-77 TimeStatistic).
 */
public class TimeStatisticImpl
  extends StatisticImpl
  implements TimeStatistic
{
  private final long count;
  private final long maxTime;
  private final long minTime;
  private final long totalTime;

  public TimeStatisticImpl( String name, String unit, String description, long startTime, long lastSampleTime, long count, long maxTime, long minTime, long totalTime )
  {
    super( name, unit, description, startTime, lastSampleTime );
    this.count = count;
    this.maxTime = maxTime;
    this.minTime = minTime;
    this.totalTime = totalTime;
  }

  public long getCount()
  {
    return count;
  }

  public long getMaxTime()
  {
    return maxTime;
  }

  public long getMinTime()
  {
    return minTime;
  }

  public long getTotalTime()
  {
    return totalTime;
  }

  String values()
  {
    return "count=" + count + ", maxTime=" + maxTime + ", minTime=" + minTime + ", totalTime=" + totalTime;
  }
}
