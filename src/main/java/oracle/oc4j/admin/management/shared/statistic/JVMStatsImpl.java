/*
 * Exposes the JVM's uptime, heap size, free heap and active thread count as JSR77 statistics. Each
 * statistic is built once in the constructor from DMS Spy metrics under "/JVM/" and stored through
 * StatsImpl.init. The bounded fetches read a metric's current value plus its maxValue and minValue
 * as high and low water marks, and stamp the sample with the current wall-clock time. The fetches
 * share two fields: fetchUpTime derives samplingStartTime_, which the other three use as their
 * start time, and fetchHeapSize records heapSize_, which fetchFreeHeapSize passes on. A missing or
 * wrongly typed current value yields an all-zero statistic.
 */
package oracle.oc4j.admin.management.shared.statistic;

import java.util.Date;
import java.util.HashMap;

import javax.management.j2ee.statistics.BoundedRangeStatistic;
import javax.management.j2ee.statistics.CountStatistic;
import javax.management.j2ee.statistics.JVMStats;

import oracle.dms.spy.Spy;

/**
 * Implements JVMStats interface defined by JSR77.
 */
public class JVMStatsImpl extends StatsImpl implements JVMStats
{
    /**
     * Wall-clock time the JVM started, in milliseconds, derived by fetchUpTime; it stays 0 when
     * the uptime metric is unavailable, and the later statistics then report 0 as their start
     * time.
     */
    private long samplingStartTime_ = 0L;
    /**
     * Heap total recorded by fetchHeapSize for fetchFreeHeapSize to pass on; it stays 0 when the
     * heap metric is unavailable.
     */
    private long heapSize_ = 0L;

    public JVMStatsImpl()
    {
        String[] statNames = {
            "UpTime",
            "HeapSize",
            "FreeHeapSize",
            "ActiveThreads" };

        // The puts run in this order because fetchUpTime sets samplingStartTime_ and fetchHeapSize
        // sets heapSize_ before the later fetches read them.
        HashMap map = new HashMap();
        map.put(statNames[0], fetchUpTime());
        map.put(statNames[1], fetchHeapSize());
        map.put(statNames[2], fetchFreeHeapSize());
        map.put(statNames[3], fetchActiveThreads());

        // The names array keeps the declared order for getStatisticNames, while the map backs the
        // lookups by name in the getters below.
        init(statNames, map);
    }


    public final CountStatistic getUpTime()
    {
        return (CountStatistic) getStatistic("UpTime");
    }


    public final BoundedRangeStatistic getHeapSize()
    {
        return (BoundedRangeStatistic) getStatistic("HeapSize");
    }


    public final BoundedRangeStatistic getFreeHeapSize()
    {
        return (BoundedRangeStatistic) getStatistic("FreeHeapSize");
    }


    public final BoundedRangeStatistic getActiveThreads()
    {
        return (BoundedRangeStatistic) getStatistic("ActiveThreads");
    }


    protected CountStatistic fetchUpTime()
    {
        Object val = Spy.getMetricValue("/JVM/upTime.value");

        // Uptime is expected as a Long; anything else, including a missing metric, yields a zeroed
        // statistic and leaves samplingStartTime_ unchanged.
        if (val != null && val instanceof Long)
        {
            long upTime = ((Long) val).longValue();
            long cur = new Date().getTime();
            // Start time is the present minus the uptime, e.g. an uptime of 5,000 at current time
            // 1,000,000 gives 995,000.
            samplingStartTime_ = cur - upTime;

            return 
              new CountStatisticImpl("UpTime", "MILLISECOND", 
                                     "The amount of time the JVM has been running",
                                     samplingStartTime_, cur, upTime);
        }
        else
        {
          return
            new CountStatisticImpl("UpTime", "MILLISECOND", 
                                   "The amount of time the JVM has been running",
                                   0L, 0L, 0L);
        }
    }

    protected BoundedRangeStatistic fetchHeapSize()
    {
        Object val = Spy.getMetricValue("/JVM/totalMemory.value");

        // The current total is read as an Integer and widened to long, while the max and min water
        // marks are read as Doubles and truncated by longValue.
        if (val != null && val instanceof Integer)
        {
            heapSize_ = (long) ((Integer) val).intValue();

            long lastSample = new Date().getTime();

            val = Spy.getMetricValue("/JVM/totalMemory.maxValue");
            long highWaterMark = ((Double) val).longValue();

            val = Spy.getMetricValue("/JVM/totalMemory.minValue");
            long lowWaterMark = ((Double) val).longValue();
        
            return 
              new BoundedRangeStatisticImpl("HeapSize", "KILO BYTES", 
                                            "The size of the JVM's heap",
                                             samplingStartTime_, 
                                             lastSample, 
                                             highWaterMark, 
                                             lowWaterMark, 
                                             heapSize_,
                                             0L,
                                             0L);
        }
        else
        {
          return
            new BoundedRangeStatisticImpl("HeapSize", "KILO BYTES", 
                                          "The size of the JVM's heap",
                                           0L, 0L, 0L, 0L, 0L, 0L, 0L);
        }
    }

    protected BoundedRangeStatistic fetchFreeHeapSize()
    {
        Object val = Spy.getMetricValue("/JVM/freeMemory.value");

        if (val != null && val instanceof Integer)
        {
            long curVal = (long) ((Integer) val).intValue();

            long lastSample = new Date().getTime();

            val = Spy.getMetricValue("/JVM/freeMemory.maxValue");
            long highWaterMark = ((Double) val).longValue();

            val = Spy.getMetricValue("/JVM/freeMemory.minValue");
            long lowWaterMark = ((Double) val).longValue();
        
            // Where HeapSize passes 0L after the current value, this passes the heap total
            // recorded by fetchHeapSize, so it is 0 if that fetch fell back to zeros.
            return 
              new BoundedRangeStatisticImpl("FreeHeapSize", "KILO BYTES", 
                                            "The amount of free heap memory",
                                             samplingStartTime_, 
                                             lastSample, 
                                             highWaterMark, 
                                             lowWaterMark, 
                                             curVal,
                                             heapSize_,
                                             0L);
        }
        else
        {
            return
              new BoundedRangeStatisticImpl("FreeHeapSize", "KILO BYTES", 
                                            "The amount of free heap memory",
                                             0L, 0L, 0L, 0L, 0L, 0L, 0L);
        }
    }


    protected BoundedRangeStatistic fetchActiveThreads()
    {
        Object val = Spy.getMetricValue("/JVM/activeThreads.value");

        if (val != null && val instanceof Integer)
        {
            long curVal = (long) ((Integer) val).intValue();

            long lastSample = new Date().getTime();

            // Thread water marks come from the same metric's maxValue and minValue, read as
            // Doubles like the heap ones.
            val = Spy.getMetricValue("/JVM/activeThreads.maxValue");
            long highWaterMark = ((Double) val).longValue();

            val = Spy.getMetricValue("/JVM/activeThreads.minValue");
            long lowWaterMark = ((Double) val).longValue();
        
            return 
              new BoundedRangeStatisticImpl("ActiveThreads", "INSTANCE", 
                                            "The number of active thread(s)",
                                             samplingStartTime_, 
                                             lastSample, 
                                             highWaterMark, 
                                             lowWaterMark, 
                                             curVal,
                                             0L,
                                             0L);
        }
        else
        {
          return
            new BoundedRangeStatisticImpl("ActiveThreads", "INSTANCE", 
                                          "The number of active thread(s)",
                                           0L, 0L, 0L, 0L, 0L, 0L, 0L);
        }
    }
}
