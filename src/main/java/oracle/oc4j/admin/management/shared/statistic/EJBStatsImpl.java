package oracle.oc4j.admin.management.shared.statistic;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

import javax.management.j2ee.statistics.CountStatistic;
import javax.management.j2ee.statistics.EJBStats;
import javax.management.j2ee.statistics.RangeStatistic;
import javax.management.j2ee.statistics.TimeStatistic;

import oracle.dms.spy.Spy;
import oracle.oc4j.admin.jmx.shared.exceptions.JMXRuntimeException;

/**
 * The class <code>EJBStats</code> represents statistics for EJB
 */
public class EJBStatsImpl extends StatsImpl implements EJBStats
{
    private String applicationName_ = null;
    private String moduleName_ = null;
    private String ejbName_ = null;

    /**
     * These transient fields hold working state while statistics are gathered. They are not
     * serialized and come back null or zero.
     */
    private transient String metricPath_ = null;

    // These 2 vars are used to set the Create and Remove count statistics
    private transient long createCount_ = 0L;
    private transient long removeCount_ = 0L;

    public EJBStatsImpl(String applicationName,
                        String moduleName,
                        String ejbName)
    {
        applicationName_ = applicationName;
        moduleName_ = moduleName;
        ejbName_ = ejbName;

        // The path has the form @oc4j@app@EJBs@module@ejb@, and method names and the client or
        // wrapper prefix are appended to it. It must be set before fetchEjbMethodStats runs.
        metricPath_ = new StringBuffer()
            .append("@oc4j@")
            .append(applicationName_)
            .append("@EJBs@")
            .append(moduleName_)
            .append("@")
            .append(ejbName_)
            .append("@")
            .toString();

        // This runs during construction, so overrides of getDerivedEjbStatsCount and
        // fetchDerivedEjbStats run before any subclass field initializers.
        fetchEjbMethodStats();
    }

    /**
     * Returns the create counter for the methods "create(...)" of the EJB.
     * <p>
     * The value is the sum of the completed client calls on every
     * create(...) method of the EJB.
     */
    public final CountStatistic getCreateCount()
    {
        return (CountStatistic)getStatistic("CreateCount");
    }

    /**
     * Returns the remove counter for the method "remove" of the EJB.
     * <p>
     * The value is taken from the completed calls on the "ejbRemove"
     * method.
     */
    public final CountStatistic getRemoveCount()
    {
        return (CountStatistic)getStatistic("RemoveCount");
    }

    /**
     * Returns the names of the DMS children (the EJB methods) under the
     * metric path of this EJB.
     */
    private final String[] getDMSMethodsName()
    {
        try
        {
            // The helper is looked up by name at runtime and must provide a static
            // getDMSChildrenName(String). A missing class or method, or a failure inside it,
            // surfaces as JMXRuntimeException.
            Class helperClass = Class.forName(
                "oracle.oc4j.admin.management.util.DMSHelper");

            Class[] params = new Class[1];
            params[0] = Class.forName("java.lang.String");

            Method method = helperClass.getDeclaredMethod("getDMSChildrenName",
                                                          params);
    
            Object[] args = new Object[1];
            args[0] = metricPath_;
            return (String[])method.invoke(null, args);
        }
        catch (ClassNotFoundException e)
        {
            throw new JMXRuntimeException(e);
        }
        catch (NoSuchMethodException e)
        {
            throw new JMXRuntimeException(e);
        }
        catch (IllegalAccessException e)
        {
            throw new JMXRuntimeException(e);
        }
        catch (InvocationTargetException e)
        {
            throw new JMXRuntimeException(e);
        }
    }

    /**
     * Retrieve the statistic.
     */
    private final void fetchEjbMethodStats()
    {
        // Retrieve each method name
        String[] methodNames = getDMSMethodsName();

        // Flatten the EJB methods for JMX
        int extraStats = getDerivedEjbStatsCount();
        // There are four slots per method, then CreateCount and RemoveCount, then the derived
        // ones. With 3 methods and no derived stats, slots 0 to 11 hold method stats, 12
        // CreateCount and 13 RemoveCount, 14 in all.
        String[] statNames = new String [methodNames.length*4+2+extraStats];
        HashMap map = new HashMap();

        for (int i=0; i<methodNames.length; i++)
        {
            statNames[i*4+0] = methodNames[i] + "ClientTime";
            statNames[i*4+1] = methodNames[i] + "WrapperTime";
            statNames[i*4+2] = methodNames[i] + "ClientActive";
            statNames[i*4+3] = methodNames[i] + "WrapperActive";
            // Fetching the client and wrapper times also fills createCount_ and removeCount_. This
            // loop must therefore finish before the count statistics below are built.
            map.put(statNames[i*4+0], fetchMethodTime(methodNames[i], 
                                                      "client"));
            map.put(statNames[i*4+1], fetchMethodTime(methodNames[i], 
                                                      "wrapper"));
            map.put(statNames[i*4+2], fetchMethodActive(methodNames[i], 
                                                        "client"));
            map.put(statNames[i*4+3], fetchMethodActive(methodNames[i], 
                                                        "wrapper"));
        }

        // Add statistics on create and remove method calls for the EJB
        CountStatistic createCountStat = 
            new CountStatisticImpl("CreateCount", "COUNT",
                                   "The number of time the beans's create" +
                                   " method(s) was called",
                                   0L, 0L, createCount_);
        CountStatistic removeCountStat = 
            new CountStatisticImpl("RemoveCount", "COUNT",
                                   "The number of time the beans's remove" + 
                                   " method was called",
                                   0L, 0L, removeCount_);

        statNames[methodNames.length*4+0] = "CreateCount";
        statNames[methodNames.length*4+1] = "RemoveCount";
        map.put("CreateCount", createCountStat);
        map.put("RemoveCount", removeCountStat);

        // Fetch other possible kind of stats
        fetchDerivedEjbStats(statNames, methodNames.length*4+2, map);

        init(statNames, map);
    }

    protected int getDerivedEjbStatsCount()
    {
        return 0;
    }

    /**
     * A subclass must fill exactly getDerivedEjbStatsCount() slots, starting at nextPos, and put a
     * statistic in the map under each of those names.
     */
    protected void fetchDerivedEjbStats(String[] statNames, int nextPos,
                                        HashMap map)
    {
        // Does nothing here
    }

    /**
     * Fetch the stats of the method predefined in OC4J for each monitored EJB
     */
    protected TimeStatistic fetchMethodTime(String method, String statPrefix)
    {
        // Then build the metric path and the query the DMS spy api
        String mpath = new StringBuffer()
            .append(metricPath_)
            .append(method)
            .append("@")
            .append(statPrefix)
            .toString();

        // A real statistic needs all four metrics with these exact types: time Long, completed
        // Integer, and minTime and maxTime Long. If any is missing or typed otherwise, a zeroed
        // statistic is returned and the create and remove counts stay unchanged.
        Object val = Spy.getMetricValue(mpath + ".time");
        if (val != null && val instanceof Long)
        {
            long total = ((Long)val).longValue();

            val = Spy.getMetricValue(mpath + ".completed");
            if (val != null && val instanceof Integer)
            {
                long numberOfOps = ((Integer)val).intValue();

                val = Spy.getMetricValue(mpath + ".minTime");
                if (val != null && val instanceof Long)
                {
                    long minTime = ((Long)val).longValue();

                    val = Spy.getMetricValue(mpath + ".maxTime");
                    if (val != null && val instanceof Long)
                    {
                        long maxTime = ((Long)val).longValue();

                        // Modify the "createCount_" and "removeCount_" value
                        if (method.startsWith("create(") 
                            && "client".equals(statPrefix))
                        {
                            // Counts from every create(...) overload add up, for client calls
                            // only. For example, 5 calls on create(String) and 2 on create() give
                            // a CreateCount of 7.
                            createCount_ += numberOfOps;
                        }
                        // This is assigned for both prefixes. The wrapper time is fetched after
                        // the client time, so the wrapper count is the one kept.
                        if (method.equals("ejbRemove"))
                        {
                            removeCount_ = numberOfOps;
                        }
    
                        return new TimeStatisticImpl(
                            method + statPrefix + "Time",
                            "MILLISECOND",
                            "The " + statPrefix + 
                            " execution time for the EJB method " + method,
                            0L, 0L, numberOfOps, maxTime, minTime, total);
                    }
                }
            }
        }

        // Set statistics value to zero 
        return new TimeStatisticImpl(
            method + statPrefix + "Time", 
            "MILLISECOND", 
            "The " + statPrefix + 
            " execution time for the EJB method " + method,
            0L, 0L, 0L, 0L, 0L, 0L);
    }

    /**
     * Fetch the stats of the method predefined in OC4J for each monitored EJB
     */
    protected RangeStatistic fetchMethodActive(String method, String statPrefix)
    {
        // Then build the metric path and the query the DMS spy api
        String mpath = new StringBuffer()
            .append(metricPath_)
            .append(method)
            .append("@")
            .append(statPrefix)
            .toString();

        // Both active and maxActive must be Integer values, otherwise the range statistic is
        // zeroed.
        Object val = Spy.getMetricValue(mpath + ".active");
        if (val != null && val instanceof Integer)
        {
            long active = ((Integer)val).longValue();

            val = Spy.getMetricValue(mpath + ".maxActive");
            if (val != null && val instanceof Integer)
            {
                long maxActive = ((Integer)val).intValue();

                return new RangeStatisticImpl(
                    method + statPrefix + "Active",
                    "COUNT",
                    "Statistic on active request(s) for method: " + method,
                    0L, 0L, maxActive, 0L, active);
            }
        }

        // Set statistics value to zero 
        return new RangeStatisticImpl(
            method + statPrefix + "Active", 
            "COUNT", 
            "Statistic on active request(s) for method: " + method,
            0L, 0L, 0L, 0L, 0L);
    }
}
