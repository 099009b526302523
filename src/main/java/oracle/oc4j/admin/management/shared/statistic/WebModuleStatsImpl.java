/*
 * Reads a web module's performance metrics from Spy and exposes them as six statistics: a time
 * statistic and an active-count range statistic for each of servlet resolution, request processing
 * and session activation. The constructor stores the application and module names. Each fetch
 * method builds the prefix "/oc4j/<application>/WEBs/<module>/" from them, reads its metrics and
 * returns a statistic. The constructor puts the six results in a HashMap keyed by statistic name
 * and hands it to StatsImpl.init. Each getter looks up its name through getStatistic and casts to
 * the type its fetch method returns.
 */
package oracle.oc4j.admin.management.shared.statistic;

import java.util.HashMap;

import javax.management.j2ee.statistics.RangeStatistic;
import javax.management.j2ee.statistics.TimeStatistic;

import oracle.dms.spy.Spy;

/**
 * Web module statistics read from the DMS metrics of the module.
 */
public class WebModuleStatsImpl extends StatsImpl
{
    /**
     * Placed right after "/oc4j/" in every metric path; nothing changes it after the constructor.
     */
    private String applicationName_ = null;
    /**
     * Placed right after "/WEBs/" in every metric path.
     */
    private String moduleName_ = null;

    /**
     * Builds all six statistics at once from the module's metrics, so the values are a snapshot
     * taken at construction; later getters return the same objects.
     */
    public WebModuleStatsImpl(String applicationName, String moduleName)
    {
        // Set before the fetches below, which build their metric paths from these names.
        applicationName_ = applicationName;
        moduleName_ = moduleName;

        // This order is what getStatisticNames returns; getStatistics follows map order instead.
        String[] statNames = {
            "ResolveServletTime",
            "ResolveServletActive",
            "ProcessRequestTime",
            "ProcessRequestActive",
            "SessionActivationTime",
            "SessionActivationActive" };

        // The keys must match the strings the getters pass to getStatistic; if a key and its
        // getter's string differ, getStatistic returns null for that getter.
        HashMap map = new HashMap();
        // Every fetch method returns a new statistic on each of its paths, filled or all-zero, so
        // each of the six keys maps to a non-null value.
        map.put(statNames[0], fetchResolveServletTime());
        map.put(statNames[1], fetchResolveServletActive());
        map.put(statNames[2], fetchProcessRequestTime());
        map.put(statNames[3], fetchProcessRequestActive());
        map.put(statNames[4], fetchSessionActivationTime());
        map.put(statNames[5], fetchSessionActivationActive());

        // After init, getStatistics gives a six-element array built from this map, and
        // getStatisticNames gives statNames itself.
        init(statNames, map);
    }


    public final TimeStatistic getResolveServletTime()
    {
        // The cast matches fetchResolveServletTime's return type, so it holds for the value stored
        // under this key.
        return (TimeStatistic) getStatistic("ResolveServletTime");
    }


    /**
     * The value under this key comes from fetchResolveServletActive, which always returns a
     * RangeStatistic.
     */
    public final RangeStatistic getResolveServletActive()
    {
        return (RangeStatistic) getStatistic("ResolveServletActive");
    }


    public final TimeStatistic getProcessRequestTime()
    {
        return (TimeStatistic) getStatistic("ProcessRequestTime");
    }


    public final RangeStatistic getProcessRequestActive()
    {
        return (RangeStatistic) getStatistic("ProcessRequestActive");
    }


    public final TimeStatistic getSessionActivationTime()
    {
        return (TimeStatistic) getStatistic("SessionActivationTime");
    }


    public final RangeStatistic getSessionActivationActive()
    {
        // The value here comes from fetchSessionActivationActive, under the key
        // "SessionActivationActive".
        return (RangeStatistic) getStatistic("SessionActivationActive");
    }


    protected TimeStatistic fetchResolveServletTime()
    {
        // For application "app" and module "web" the prefix is "/oc4j/app/WEBs/web/"; unlike
        // servlet paths it has no SERVLETs segment. A null name appears as "null".
        String metricPath = "/oc4j/" + 
                            applicationName_ + 
                            "/WEBs/" +
                            moduleName_ + 
                            "/";

        // With application "app" and module "web" this reads
        // "/oc4j/app/WEBs/web/resolveServlet.time".
        String metricPathTmp = metricPath + "resolveServlet.time";

        // A null result from Spy is handled by the check below, the same way as a value of the
        // wrong type.
        Object val = Spy.getMetricValue(metricPathTmp);

        // Total time, completed count, min and max are read in that order; the first one missing
        // or of the wrong type returns an all-zero statistic, dropping values already read.
        if (val == null || val instanceof Long == false)
          return 
            new TimeStatisticImpl("ResolveServletTime", "MILLISECOND", 
                                  "The execution time to resolve servlet instances",
                                   0L, 0L, 0L, 0L, 0L, 0L);

        // Passed as the last constructor argument, the total time.
        long total = ((Long) val).longValue();

        metricPathTmp = metricPath + "resolveServlet.completed";

        val = Spy.getMetricValue(metricPathTmp);

        // The completed count is an Integer, while the time metrics are Long.
        if (val == null || val instanceof Integer == false)
          return 
            new TimeStatisticImpl("ResolveServletTime", "MILLISECOND", 
                                  "The execution time to resolve servlet instances",
                                   0L, 0L, 0L, 0L, 0L, 0L);

        // The Integer is widened to long, so counts up to Integer.MAX_VALUE carry over unchanged.
        long numberOfOps = ((Integer) val).intValue();

        metricPathTmp = metricPath + "resolveServlet.minTime";

        val = Spy.getMetricValue(metricPathTmp);

        if (val == null || val instanceof Long == false)
          return 
            new TimeStatisticImpl("ResolveServletTime", "MILLISECOND", 
                                  "The execution time to resolve servlet instances",
                                   0L, 0L, 0L, 0L, 0L, 0L);

        long minTime = ((Long) val).longValue();

        metricPathTmp = metricPath + "resolveServlet.maxTime";

        val = Spy.getMetricValue(metricPathTmp);

        if (val == null || val instanceof Long == false)
          return 
            new TimeStatisticImpl("ResolveServletTime", "MILLISECOND", 
                                  "The execution time to resolve servlet instances",
                                   0L, 0L, 0L, 0L, 0L, 0L);

        // The constructor takes maxTime before minTime. For total 500, completed 10, min 20 and
        // max 120 the call is (0, 0, 10, 120, 20, 500).
        long maxTime = ((Long) val).longValue();
        
        // Start and last sample times are 0; they are not taken from any metric.
        return 
          new TimeStatisticImpl("ResolveServletTime", "MILLISECOND", 
                                "The execution time to resolve servlet instances",
                                 0L, 0L, numberOfOps, maxTime, minTime, total);
    }


    /**
     * The active and maxActive metrics must both be Integer; either one missing gives an all-zero
     * range.
     */
    protected RangeStatistic fetchResolveServletActive()
    {
        // The prefix is rebuilt in each fetch method and is the same string as in
        // fetchResolveServletTime.
        String metricPath = "/oc4j/" + 
                            applicationName_ + 
                            "/WEBs/" +
                            moduleName_ + 
                            "/";

        String metricPathTmp = metricPath + "resolveServlet.active";

        Object val = Spy.getMetricValue(metricPathTmp);

        if (val == null || val instanceof Integer == false)
          return 
            new RangeStatisticImpl("ResolveServletActive", "COUNT", 
                                   "Number of active request(s) to resolve servlets",
                                    0L, 0L, 0L, 0L, 0L);

        // longValue here and intValue at the maxActive read both yield the same long for an
        // Integer.
        long active = ((Integer) val).longValue();

        metricPathTmp = metricPath + "resolveServlet.maxActive";

        val = Spy.getMetricValue(metricPathTmp);

        if (val == null || val instanceof Integer == false)
          return 
            new RangeStatisticImpl("ResolveServletActive", "COUNT", 
                                   "Number of active request(s) to resolve servlets",
                                    0L, 0L, 0L, 0L, 0L);

        // This goes into the third argument slot and active into the fifth: with active 3 and
        // maxActive 7 the call is (0, 0, 7, 0, 3).
        long maxActive = ((Integer) val).intValue();
        
        // Only maxActive and active come from metrics; the other slots are 0.
        return 
          new RangeStatisticImpl("ResolveServletActive", "COUNT", 
                                 "Number of active request(s) to resolve servlets",
                                 0L, 0L, maxActive, 0L, active);
    }


    /**
     * Same read order and all-zero fallback as fetchResolveServletTime, over the processRequest
     * metrics.
     */
    protected TimeStatistic fetchProcessRequestTime()
    {
        String metricPath = "/oc4j/" + 
                            applicationName_ + 
                            "/WEBs/" +
                            moduleName_ + 
                            "/";

        // With application "app" and module "web" this reads
        // "/oc4j/app/WEBs/web/processRequest.time".
        String metricPathTmp = metricPath + "processRequest.time";

        Object val = Spy.getMetricValue(metricPathTmp);

        if (val == null || val instanceof Long == false)
          return 
            new TimeStatisticImpl("ProcessRequestTime", "MILLISECOND", 
                                  "The execution time to process servlet's requests",
                                   0L, 0L, 0L, 0L, 0L, 0L);

        // Total time for processRequest, passed last to the constructor.
        long total = ((Long) val).longValue();

        metricPathTmp = metricPath + "processRequest.completed";

        val = Spy.getMetricValue(metricPathTmp);

        if (val == null || val instanceof Integer == false)
          return 
            new TimeStatisticImpl("ProcessRequestTime", "MILLISECOND", 
                                  "The execution time to process servlet's requests",
                                   0L, 0L, 0L, 0L, 0L, 0L);

        // Completed count, widened from Integer; becomes the third constructor argument.
        long numberOfOps = ((Integer) val).intValue();

        metricPathTmp = metricPath + "processRequest.minTime";

        val = Spy.getMetricValue(metricPathTmp);

        if (val == null || val instanceof Long == false)
          return 
            new TimeStatisticImpl("ProcessRequestTime", "MILLISECOND", 
                                  "The execution time to process servlet's requests",
                                   0L, 0L, 0L, 0L, 0L, 0L);

        long minTime = ((Long) val).longValue();

        metricPathTmp = metricPath + "processRequest.maxTime";

        val = Spy.getMetricValue(metricPathTmp);

        // The last of four reads; only after all four pass is a filled statistic built.
        if (val == null || val instanceof Long == false)
          return 
            new TimeStatisticImpl("ProcessRequestTime", "MILLISECOND", 
                                  "The execution time to process servlet's requests",
                                   0L, 0L, 0L, 0L, 0L, 0L);

        long maxTime = ((Long) val).longValue();
        
        // As in fetchResolveServletTime, maxTime comes before minTime in the arguments and both
        // sample times are 0.
        return 
          new TimeStatisticImpl("ProcessRequestTime", "MILLISECOND", 
                                "The execution time to process servlet's requests",
                                 0L, 0L, numberOfOps, maxTime, minTime, total);
    }


    /**
     * Same pattern as fetchResolveServletActive, over processRequest.active and
     * processRequest.maxActive.
     */
    protected RangeStatistic fetchProcessRequestActive()
    {
        String metricPath = "/oc4j/" + 
                            applicationName_ + 
                            "/WEBs/" +
                            moduleName_ + 
                            "/";

        // With application "app" and module "web" this reads
        // "/oc4j/app/WEBs/web/processRequest.active".
        String metricPathTmp = metricPath + "processRequest.active";

        Object val = Spy.getMetricValue(metricPathTmp);

        if (val == null || val instanceof Integer == false)
          return 
            new RangeStatisticImpl("ProcessRequestActive", "COUNT", 
                                   "Number of active servlet request(s)",
                                    0L, 0L, 0L, 0L, 0L);

        long active = ((Integer) val).longValue();

        metricPathTmp = metricPath + "processRequest.maxActive";

        val = Spy.getMetricValue(metricPathTmp);

        // A present but non-Integer maxActive also yields the all-zero range, discarding the
        // active value already read.
        if (val == null || val instanceof Integer == false)
          return 
            new RangeStatisticImpl("ProcessRequestActive", "COUNT", 
                                   "Number of active servlet request(s)",
                                    0L, 0L, 0L, 0L, 0L);

        long maxActive = ((Integer) val).intValue();
        
        // maxActive fills the third slot and active the fifth, as in fetchResolveServletActive.
        return 
          new RangeStatisticImpl("ProcessRequestActive", "COUNT", 
                                 "Number of active servlet request(s)",
                                 0L, 0L, maxActive, 0L, active);
    }


    /**
     * Same read order and all-zero fallback as fetchResolveServletTime, over the sessionActivation
     * metrics.
     */
    protected TimeStatistic fetchSessionActivationTime()
    {
        String metricPath = "/oc4j/" + 
                            applicationName_ + 
                            "/WEBs/" +
                            moduleName_ + 
                            "/";

        // With application "app" and module "web" this reads
        // "/oc4j/app/WEBs/web/sessionActivation.time".
        String metricPathTmp = metricPath + "sessionActivation.time";

        Object val = Spy.getMetricValue(metricPathTmp);

        if (val == null || val instanceof Long == false)
          return 
            new TimeStatisticImpl("SessionActivation", "MILLISECOND", 
                                  "The execution time to activate a session",
                                   0L, 0L, 0L, 0L, 0L, 0L);

        long total = ((Long) val).longValue();

        metricPathTmp = metricPath + "sessionActivation.completed";

        val = Spy.getMetricValue(metricPathTmp);

        // The completed count must be an Integer; a Long here falls into the all-zero branch.
        if (val == null || val instanceof Integer == false)
          return 
            new TimeStatisticImpl("SessionActivation", "MILLISECOND", 
                                  "The execution time to activate a session",
                                   0L, 0L, 0L, 0L, 0L, 0L);

        long numberOfOps = ((Integer) val).intValue();

        metricPathTmp = metricPath + "sessionActivation.minTime";

        val = Spy.getMetricValue(metricPathTmp);

        // The min and max times must be Long, like the total time.
        if (val == null || val instanceof Long == false)
          return 
            new TimeStatisticImpl("SessionActivation", "MILLISECOND", 
                                  "The execution time to activate a session",
                                   0L, 0L, 0L, 0L, 0L, 0L);

        long minTime = ((Long) val).longValue();

        metricPathTmp = metricPath + "sessionActivation.maxTime";

        val = Spy.getMetricValue(metricPathTmp);

        if (val == null || val instanceof Long == false)
          return 
            new TimeStatisticImpl("SessionActivation", "MILLISECOND", 
                                  "The execution time to activate a session",
                                   0L, 0L, 0L, 0L, 0L, 0L);

        long maxTime = ((Long) val).longValue();
        
        // The statistic carries the name "SessionActivation", while the map key used by
        // getSessionActivationTime is "SessionActivationTime"; lookups go by the key.
        return 
          new TimeStatisticImpl("SessionActivation", "MILLISECOND", 
                                "The execution time to activate a session",
                                 0L, 0L, numberOfOps, maxTime, minTime, total);
    }


    /**
     * Same pattern as fetchResolveServletActive, over sessionActivation.active and
     * sessionActivation.maxActive.
     */
    protected RangeStatistic fetchSessionActivationActive()
    {
        String metricPath = "/oc4j/" + 
                            applicationName_ + 
                            "/WEBs/" +
                            moduleName_ + 
                            "/";

        // With application "app" and module "web" this reads
        // "/oc4j/app/WEBs/web/sessionActivation.active".
        String metricPathTmp = metricPath + "sessionActivation.active";

        Object val = Spy.getMetricValue(metricPathTmp);

        if (val == null || val instanceof Integer == false)
          return 
            new RangeStatisticImpl("SessionActivationActive", "COUNT", 
                                   "Number of active session(s)",
                                    0L, 0L, 0L, 0L, 0L);

        long active = ((Integer) val).longValue();

        metricPathTmp = metricPath + "sessionActivation.maxActive";

        val = Spy.getMetricValue(metricPathTmp);

        // Either check failing returns the all-zero range, so a range statistic has both values or
        // none.
        if (val == null || val instanceof Integer == false)
          return 
            new RangeStatisticImpl("SessionActivationActive", "COUNT", 
                                   "Number of active session(s)",
                                    0L, 0L, 0L, 0L, 0L);

        long maxActive = ((Integer) val).intValue();
        
        // With active 2 and maxActive 5 this builds (0, 0, 5, 0, 2).
        return 
          new RangeStatisticImpl("SessionActivationActive", "COUNT", 
                                 "Number of active session(s)",
                                 0L, 0L, maxActive, 0L, active);
    }
}
