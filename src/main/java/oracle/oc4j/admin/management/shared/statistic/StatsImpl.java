package oracle.oc4j.admin.management.shared.statistic;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

import javax.management.j2ee.statistics.Statistic;
import javax.management.j2ee.statistics.Stats;

/**
 * Implements Stats interface defined by JSR77.
 *
 * @see Stats
 */
public class StatsImpl implements Stats, Serializable
{
    /**
     * Fixed so serialized instances stay readable across builds; changing it breaks
     * deserialization of existing streams.
     */
    static final long serialVersionUID = -7064248222020546644L;

    private String[] statisticNames_ = null;
    private HashMap statistics_ = null;
    Statistic[] statisticArray_ = null;

    protected StatsImpl()
    {
    }
    

    /**
     * Must run once before any getter or toString, which otherwise fail on null fields. The map
     * and names array are kept as given, not copied.
     */
    protected void init(String[] statisticNames, HashMap statistics)
    {
        statisticNames_ = statisticNames;

        statistics_ = statistics;

        // The array follows HashMap iteration order, not the order of statisticNames, and its
        // length is the map size, so duplicate names give fewer entries than names.
        statisticArray_ = new Statistic[statistics.size()];

        Iterator iter = statistics.values().iterator();
        int cnt = 0;
        
        while (iter.hasNext())
          statisticArray_[cnt++] = (Statistic) iter.next();
    }


   /**
    * Gets the Statistic for this name.  If no Statistic exists, then null is
    * returned.
    * @param name The name of the Statistic to be retrieved.
    * @return statistic the Statistic to be retrieved.
    */
    public final Statistic getStatistic(String name)
    {
      return (Statistic) statistics_.get(name);
    }


   /**
    * Gets the names of all Statistics in this Stats.
    * @return statisticName the names of all Statistics.
    */
    public final String[] getStatisticNames()
    {
      return statisticNames_;
    }


   /**
    * Returns an array containing all of the Statistics in this Stats.
    * @return Statistic[] an array containing all of the Statistics.
    */
    public final Statistic[] getStatistics()
    {
      return statisticArray_;
    }


   /**
    * Generates a String representation of the contents of this Stats module.
    * @return a String representation of this Stats module.
    */
    public String toString()
    {
      StringBuffer sbuf = new StringBuffer();

      for (int i = 0; i < statisticArray_.length; i++)
      {
        sbuf.append(statisticArray_[i].toString());
        sbuf.append("\n");
      }

      return sbuf.toString();
    }
}
