package oracle.oc4j.admin.management.shared.statistic;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

import javax.management.j2ee.statistics.CountStatistic;
import javax.management.j2ee.statistics.JDBCConnectionPoolStats;
import javax.management.j2ee.statistics.JDBCConnectionStats;
import javax.management.j2ee.statistics.JDBCStats;
import javax.management.j2ee.statistics.TimeStatistic;

import oracle.dms.spy.Spy;
import oracle.oc4j.admin.jmx.shared.exceptions.JMXRuntimeException;

/**
 * Represents all the JDBC statistics for DataSource available through
 * the Data Driver.
 */
public class JDBCStatsImpl extends StatsImpl implements JDBCStats
{
    /**
     * This field is transient, so it is not serialized. It is set in the constructor before the
     * statistics are fetched.
     */
    private transient String metricPath_ = null;

    /**
     * Constructor for the class
     */
    public JDBCStatsImpl()
    {
        // Child names are appended to this path, with a slash before each metric name.
        metricPath_ = "/JDBC/Driver/";

        fetchJDBCStats();
    }

    /**
     * Returns statistics for the create counter
     * 
     * @return CountStatistic 
     */
    public final CountStatistic getCreateCount()
    {
        return (CountStatistic)getStatistic("ConnectionOpenCount");
    }

    /**
     * Returns statistics for the close counter
     * 
     * @return CountStatistic 
     */
    public final CountStatistic getCloseCount()
    {
        return (CountStatistic)getStatistic("ConnectionCloseCount");
    }

    /**
     * Returns statistic for the JDBCConnectionStats for the object type
     */
    public final JDBCConnectionStats[] getConnections()
    {
        return new JDBCConnectionStats[0];
    }

    /**
     * Returns statistic for the JDBCConnectionPoolStats for the object type
     */
    public final JDBCConnectionPoolStats[] getConnectionPools()
    {
        return new JDBCConnectionPoolStats[0];
    }

    /**
     * Returns the names of the DMS children (the connections) under the
     * JDBC driver metric path.
     */
    private final String[] getDMSChildNames()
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

            Method method = helperClass.getDeclaredMethod(
                "getDMSChildrenName",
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
     * Builds the parallel name array and map handed to init. Every name placed in statNames gets a
     * map entry under the same key.
     */
    private final void fetchJDBCStats()
    {
        // Retrieve each connection name
        String[] childNames = getDMSChildNames();

        // Flatten the JDBC methods
        String[] statNames = new String[childNames.length*2 + 3];
        HashMap map = new HashMap();

        // statNames holds two slots per connection, then the three driver-wide statistics in the
        // last three slots. With 2 connections, slots 0 to 3 hold connection stats, 4
        // ConnectionOpenCount, 5 ConnectionCloseCount and 6 ConnectionCreateTime. With no
        // connections only those three remain.
        for (int i=0; i<childNames.length; i++)
        {
            statNames[i*2 + 0] = childNames[i] + "CreateStatementTime";
            statNames[i*2 + 1] = childNames[i] + "CreateNewStatementTime";
            map.put(statNames[i * 2 + 0], 
                    fetchConnectionStatTime(childNames[i], "CreateStatement"));
            map.put(statNames[i * 2 + 1], 
                    fetchConnectionStatTime(childNames[i], "CreateNewStatement"));
        }
        // The driver-wide statistics are indexed from the end, so they stay last whatever the
        // connection count.
        statNames[statNames.length-3] = "ConnectionOpenCount";
        map.put("ConnectionOpenCount", fetchConnectionOpenCount());
        statNames[statNames.length-2] = "ConnectionCloseCount";
        map.put("ConnectionCloseCount", fetchConnectionCloseCount());
        statNames[statNames.length-1] = "ConnectionCreateTime";
        map.put("ConnectionCreateTime", fetchConnectionCreateTime());

        // Set the statistics
        init(statNames, map);
    }

    /**
     * Fetch the stats of the method predefined in OC4J for each
     * monitored connections.
     */
    protected TimeStatistic fetchConnectionStatTime(
        String conName,
        String statName)
    {
        // Then build the metric path and then query the DMS spy api
        String mpath = new StringBuffer()
            .append(metricPath_)
            .append(conName)
            .append("/")
            .append(statName)
            .toString();

        // All four metrics must be present with these types: time Long, completed Integer, and
        // minTime and maxTime Long. Otherwise a zeroed statistic is returned.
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

                        // The name joins connection and metric names. For example, c1 and
                        // CreateStatement give c1CreateStatementTime, the same key used in
                        // statNames.
                        return new TimeStatisticImpl(
                            conName + statName + "Time",
                            "MILLISECOND",
                            "The " + statName + " execution time",
                            0L, 0L, numberOfOps, maxTime, minTime, total);
                    }
                }
            }
        }

        // Everything is null, return no value for the time statistics
        return new TimeStatisticImpl(
            conName + statName + "Time", 
            "MILLISECOND", 
            "The " + statName + " execution time",
            0L, 0L, 0L, 0L, 0L, 0L);
    }

    /**
     * Fetch the stats of number of times the "getConnection()" call has been
     * called on a DataSource.
     */
    protected CountStatistic fetchConnectionOpenCount()
    {
        // The metric path is not applicable here
        Object val = Spy.getMetricValue("/JDBC/Driver/ConnectionOpenCount.count");
        // The count is read from a fixed driver path, not from metricPath_. A value that is not an
        // Integer gives a zero count.
        if (val != null && val instanceof Integer)
        {
            long cnt = ((Integer)val).longValue();

            return new CountStatisticImpl(
                "ConnectionOpenCount",
                "COUNT",
                "number of connections that have been opened",
                0L, 0L, cnt);
        }

        // Everything is null, return no value for the count statistics
        return new CountStatisticImpl(
            "ConnectionOpenCount", 
            "COUNT", 
            "number of connections that have been opened",
            0L, 0L, 0L);
    }
    
    /**
     * Fetch the stats of number of times the "close()" call has been
     * called on a DataSource
     */
    protected CountStatistic fetchConnectionCloseCount()
    {
        // The metric path is not applicable here
        Object val = Spy.getMetricValue("/JDBC/Driver/ConnectionCloseCount.count");
        // Same rule as the open count: a missing or non-Integer value yields a zero count.
        if (val != null && val instanceof Integer)
        {
            long cnt = ((Integer)val).longValue();

            return new CountStatisticImpl(
                "ConnectionCloseCount",
                "COUNT",
                "number of connections that have been closed",
                0L, 0L, cnt);
        }

        // Everything is null, return no value for the count statistics
        return new CountStatisticImpl(
            "ConnectionCloseCount", 
            "COUNT",
            "number of connections that have been closed",
            0L, 0L, 0L);
    }

    /**
     * Fetch the stats of the time spent creating a physical connection for 
     * a DataSource.
     */
    protected TimeStatistic fetchConnectionCreateTime()
    {
        String metricPath = "/JDBC/Driver/ConnectionCreate";
        // This reads the driver-wide ConnectionCreate metrics directly. The same four-metric type
        // rule as in fetchConnectionStatTime applies.
        Object val = Spy.getMetricValue(metricPath + ".time");
        if (val != null && val instanceof Long)
        {
            long total = ((Long)val).longValue();

            val = Spy.getMetricValue(metricPath + ".completed");
            if (val != null && val instanceof Integer)
            {
                long numberOfOps = ((Integer)val).intValue();

                val = Spy.getMetricValue(metricPath + ".minTime");
                if (val != null && val instanceof Long)
                {
                    long minTime = ((Long)val).longValue();

                    val = Spy.getMetricValue(metricPath + ".maxTime");
                    if (val != null && val instanceof Long)
                    {
                        long maxTime = ((Long)val).longValue();

                        return new TimeStatisticImpl(
                            "ConnectionCreateTime",
                            "MILLISECOND",
                            "Time spent creating a connection",
                            0L, 0L, numberOfOps, maxTime, minTime, total);
                    }
                }
            }
        }

        // Everything is null, return no value for the time statistics
        return new TimeStatisticImpl(
            "ConnectionCreateTime", 
            "MILLISECOND", 
            "Time spent creating a connection",
            0L, 0L, 0L, 0L, 0L, 0L);
    }
}
