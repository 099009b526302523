package oracle.oc4j.admin.management.mbeans;

import javax.management.j2ee.statistics.Stats;

import oracle.oc4j.admin.management.shared.statistic.JDBCStatsImpl;

/** Класс для управляюших MBeans представляющих JDBCDriver объекты */
public class JDBCDriver extends J2EEResourceBase implements JDBCDriverMBean{

  /**
   * Construct a new JDBC Driver Bean
   * @param j2eeServerName The Name of the J2EEServer
   * @param name           The Name of the Driver
   * @param   domain - домен
   */
  public JDBCDriver(String domain, String j2eeServerName, String name) {
    super(domain, j2eeServerName, name);

    // The name depends only on driver name and server, so every JDBCResource using the same driver
    // maps to one MBean.
    setBaseObjectName(":j2eeType=JDBCDriver" +
                      ",name=" + name +
                      ",J2EEServer=" + j2eeServerName);
  }

  public JDBCDriver(String name) {
    super(name);

    setBaseObjectName(":j2eeType=JDBCDriver" +
                      ",name=" + name +
                      ",J2EEServer=" + getJ2eeServerName());
  }

  /**
   * indicates whether a MBean produce statistics
   *
   */
  public boolean getstatisticsProvider() {
    return true;
  }
  
  /** Статистика по драйверу */
  public Stats getstats() {
    // Builds a new stats object on every call; nothing is cached between calls.
    return new JDBCStatsImpl();
  }
}
