package oracle.oc4j.admin.management.shared.statistic;

import java.io.Serializable;

import javax.management.j2ee.statistics.Statistic;

/**
 * What every JSR-77 statistic has: its name, unit and description, and the times (milliseconds)
 * its sampling started and it was last sampled.
 */
abstract class StatisticImpl
  implements Statistic, Serializable
{
  private final String name;
  private final String unit;
  private final String description;
  private final long startTime;
  private final long lastSampleTime;

  StatisticImpl( String name, String unit, String description, long startTime, long lastSampleTime )
  {
    this.name = name;
    this.unit = unit;
    this.description = description;
    this.startTime = startTime;
    this.lastSampleTime = lastSampleTime;
  }

  public String getName()
  {
    return name;
  }

  public String getUnit()
  {
    return unit;
  }

  public String getDescription()
  {
    return description;
  }

  public long getStartTime()
  {
    return startTime;
  }

  public long getLastSampleTime()
  {
    return lastSampleTime;
  }

  /**
   * The values of the kind of statistic, as "name=value" pairs separated by ", ".
   */
  abstract String values();

  public String toString()
  {
    return name + " [" + unit + "]: " + values() + ", startTime=" + startTime + ", lastSampleTime=" + lastSampleTime;
  }
}
