package oracle.oc4j.admin.management.mbeans;

/** Интерфейс для управляющего MBean представляющего JDBCDriver */
public interface JDBCDriverMBean extends J2EEResource,
                                         StatisticsProvider {
  
}
