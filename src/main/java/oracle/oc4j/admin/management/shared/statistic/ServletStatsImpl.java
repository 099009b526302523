/*
 * Exposes one servlet's service time and active request count as JSR77 statistics, read once in
 * the constructor from DMS Spy metrics under a path built from the application, module and servlet
 * names. fetchServiceTime reads four metrics and fetchActiveRequest two, checking each one's type
 * in turn. The first metric that is missing or of another type makes the method return an all-zero
 * statistic. The three name fields are set before the fetches because both build their metric path
 * from them.
 */
package oracle.oc4j.admin.management.shared.statistic;

import java.util.HashMap;

import javax.management.j2ee.statistics.RangeStatistic;
import javax.management.j2ee.statistics.ServletStats;
import javax.management.j2ee.statistics.TimeStatistic;

import oracle.dms.spy.Spy;

/**
 * Implements ServletStats interface defined by JSR77.
 */
public class ServletStatsImpl extends StatsImpl implements ServletStats
{
    /**
     * Path segments used by both fetch methods; a null name is concatenated as the text "null".
     */
    private String applicationName_ = null;
    private String moduleName_ = null;
    private String servletName_ = null;

    public ServletStatsImpl(String applicationName, 
                            String moduleName, 
                            String servletName)
    {
        applicationName_ = applicationName; 
        moduleName_ = moduleName;
        servletName_ = servletName;

        String[] statNames = {
            "ServiceTime",
            "ActiveRequest" };

        // The map holds the two statistics by name for getStatistic, while statNames keeps their
        // declared order.
        HashMap map = new HashMap();
        map.put(statNames[0], fetchServiceTime());
        map.put(statNames[1], fetchActiveRequest());

        init(statNames, map);
    }


    public final TimeStatistic getServiceTime()
    {
        return (TimeStatistic) getStatistic("ServiceTime");
    }


    public final RangeStatistic getActiveRequest()
    {
        return (RangeStatistic) getStatistic("ActiveRequest");
    }


    protected TimeStatistic fetchServiceTime()
    {
        // E.g. application "shop", module "web" and servlet "Cart" give
        // "/oc4j/shop/WEBs/web/SERVLETs/Cart/", to which each metric name is appended.
        String metricPath = "/oc4j/" + 
                            applicationName_ + 
                            "/WEBs/" +
                            moduleName_ + 
                            "/SERVLETs/" + 
                            servletName_ +
                            "/";

        String metricPathTmp = metricPath + "service.time";

        Object val = Spy.getMetricValue(metricPathTmp);

        // The total service time must be a Long; the completed count checked next must be an
        // Integer, and the min and max times must be Longs.
        if (val == null || val instanceof Long == false)
          return 
            new TimeStatisticImpl("ServiceTime", "MILLISECOND", 
                                  "The execution time of the servlets service method",
                                   0L, 0L, 0L, 0L, 0L, 0L);

        long total = ((Long) val).longValue();

        metricPathTmp = metricPath + "service.completed";

        val = Spy.getMetricValue(metricPathTmp);

        if (val == null || val instanceof Integer == false)
          return 
            new TimeStatisticImpl("ServiceTime", "MILLISECOND", 
                                  "The execution time of the servlets service method",
                                   0L, 0L, 0L, 0L, 0L, 0L);

        long numberOfOps = ((Integer) val).intValue();

        metricPathTmp = metricPath + "service.minTime";

        val = Spy.getMetricValue(metricPathTmp);

        if (val == null || val instanceof Long == false)
          return 
            new TimeStatisticImpl("ServiceTime", "MILLISECOND", 
                                  "The execution time of the servlets service method",
                                   0L, 0L, 0L, 0L, 0L, 0L);

        long minTime = ((Long) val).longValue();

        metricPathTmp = metricPath + "service.maxTime";

        val = Spy.getMetricValue(metricPathTmp);

        if (val == null || val instanceof Long == false)
          return 
            new TimeStatisticImpl("ServiceTime", "MILLISECOND", 
                                  "The execution time of the servlets service method",
                                   0L, 0L, 0L, 0L, 0L, 0L);

        long maxTime = ((Long) val).longValue();
        
        // Two zero arguments lead, then the completed count, maxTime, minTime and total follow in
        // that order.
        return 
          new TimeStatisticImpl("ServiceTime", "MILLISECOND", 
                                "The execution time of the servlets service method",
                                 0L, 0L, numberOfOps, maxTime, minTime, total);
    }


    protected RangeStatistic fetchActiveRequest()
    {
        // Rebuilt the same way as in fetchServiceTime.
        String metricPath = "/oc4j/" + 
                            applicationName_ + 
                            "/WEBs/" +
                            moduleName_ + 
                            "/SERVLETs/" + 
                            servletName_ +
                            "/";

        String metricPathTmp = metricPath + "service.active";

        Object val = Spy.getMetricValue(metricPathTmp);

        // Both the current and the maximum active counts must be Integers; either failing check
        // gives an all-zero range statistic.
        if (val == null || val instanceof Integer == false)
          return 
            new RangeStatisticImpl("ActiveRequest", "COUNT", 
                                   "Statistic on active request(s)",
                                    0L, 0L, 0L, 0L, 0L);

        long active = ((Integer) val).longValue();

        metricPathTmp = metricPath + "service.maxActive";

        val = Spy.getMetricValue(metricPathTmp);

        if (val == null || val instanceof Integer == false)
          return 
            new RangeStatisticImpl("ActiveRequest", "COUNT", 
                                   "Statistic on active request(s)",
                                    0L, 0L, 0L, 0L, 0L);

        long maxActive = ((Integer) val).intValue();
        
        // The maximum active count goes in the third numeric argument and the current active count
        // in the fifth, with zeros elsewhere.
        return 
          new RangeStatisticImpl("ActiveRequest", "COUNT", 
                                 "Statistic on active request(s)",
                                 0L, 0L, maxActive, 0L, active);
    }
}
