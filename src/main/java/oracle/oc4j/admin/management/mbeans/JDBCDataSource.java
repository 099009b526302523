package oracle.oc4j.admin.management.mbeans;

import javax.management.ObjectName;

/** Класс для управляюших MBeans представляющих JDBCDataSource объекты */
public class JDBCDataSource extends J2EEResourceBase
 implements JDBCDataSourceMBean {

  private String applicationName_ = null;
  private String jdbcResourceName_ = null;
  private ObjectName jdbcDriver_ = null;

  /**
   * Construct a new JDBC DataSource Bean
   * @param j2eeServerName The Name of the J2EEServer
   * @param name           The Name of the DataSource
   * @param applicationName The Name of the application containing DS
   * @param jdbcResourceName The Name of the resource containing DS
   * @param jdbcDriver     An ObjectName for the JDBC Driver
   * @param   domain - домен
   */
  public JDBCDataSource(String domain,
                        String j2eeServerName, 
                        String jdbcResourceName, 
                        String name, 
                        String applicationName, 
                        ObjectName jdbcDriver) {
    super(domain, j2eeServerName, name);
    applicationName_ = applicationName;
    jdbcResourceName_ = jdbcResourceName;
    jdbcDriver_ = jdbcDriver;
    // Key values are inserted as given, without quoting. JDBCResource passes already-quoted
    // resource and location names, so characters such as ',', '=' or ':' in a JNDI location stay
    // legal.
    setBaseObjectName(":j2eeType=JDBCDataSource" +
                      ",name=" + name +
                      ",JDBCResource=" + jdbcResourceName +
                      ",J2EEApplication=" + applicationName +
                      ",J2EEServer=" + j2eeServerName);

  }
  
  /**
   * Construct a new JDBC DataSource Bean
   * @param name           The Name of the DataSource
   * @param applicationName The Name of the application containing DS
   * @param jdbcResourceName The Name of the resource containing DS
   * @param jdbcDriver     An ObjectName for the JDBC Driver
   */
  public JDBCDataSource(String name,
                        String jdbcResourceName,
                        String applicationName,
                        ObjectName jdbcDriver) {
    super(name);
    applicationName_ = applicationName;
    jdbcResourceName_ = jdbcResourceName;
    jdbcDriver_ = jdbcDriver;
    // Same keys as above. The server name comes from the parent's default because none is passed.
    setBaseObjectName(":j2eeType=JDBCDataSource" +
                      ",name=" + name +
                      ",JDBCResource=" + jdbcResourceName +
                      ",J2EEApplication=" + applicationName +
                      ",J2EEServer=" + getJ2eeServerName());

  }
  
  /**
   * An ObjectName for the JDBCDriver for this data source
   * @return An ObjectName for the JDBCDriver for this data source
   */
  public final ObjectName getjdbcDriver() {
    // Holds whatever the creator passed. JDBCResource passes the name of the driver MBean it
    // registered or found already registered.
    return jdbcDriver_;
  }
  
}
