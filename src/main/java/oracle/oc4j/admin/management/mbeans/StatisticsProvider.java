package oracle.oc4j.admin.management.mbeans;

import javax.management.j2ee.statistics.Stats;

/**
 * The StatisticsProvider interface should be implemented by any managed
 * object that exposes statistics using a <code>Stats</code> object.
 */
public interface StatisticsProvider {
    /**
     * Standard MBean introspection exposes this as attribute "stats".
     */
    public Stats getstats();
}
