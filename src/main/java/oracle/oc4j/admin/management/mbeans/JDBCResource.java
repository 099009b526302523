package oracle.oc4j.admin.management.mbeans;

import java.util.Iterator;
import java.util.Set;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

import oracle.oc4j.admin.jmx.shared.exceptions.JMXException;
import oracle.oc4j.admin.jmx.shared.exceptions.JMXRuntimeException;
import oracle.oc4j.admin.management.callbackinterfaces.JDBCResourceCallBackIf;

/** Класс для управляюших MBeans представляющих пул JDBCData объекты */
public class JDBCResource extends J2EEResourceBase
  implements JDBCResourceMBean {

  /**
   * Null in the two constructors that take no callback. Every location, driver and URL getter then
   * throws NullPointerException.
   */
  private JDBCResourceCallBackIf callBack_ = null;
  private String applicationName_ = null;
  
  /**
   * Construct a new JDBCResource Bean
   * @param j2eeServerName The Name of the parent J2EEServer
   * @param applicationName The name of the parent J2EEApplication
   * @param name           The Name of the Resource
   *
   */
  public JDBCResource(JDBCResourceCallBackIf    callBack,
                      String domain, 
                      String j2eeServerName,
                      String name, 
                      String applicationName) {

    super(domain, j2eeServerName, name);
    this.callBack_ = callBack;
    this.applicationName_ = applicationName;
    setBaseObjectName(":j2eeType=JDBCResource" +
                      ",name=" + getQuotedName() +
                      ",J2EEApplication=" + applicationName +
                      ",J2EEServer=" + j2eeServerName);
    // Must run after callBack_ is set, because it reads the driver name and all four locations
    // through the callback.
    addJDBCDataSourceMBeans();

  }

  public JDBCResource(JDBCResourceCallBackIf callBack, 
                      String name, 
                      String applicationName) {

    super(name);
    this.callBack_ = callBack;
    this.applicationName_ = applicationName;
    setBaseObjectName(":j2eeType=JDBCResource" +
                      ",name=" + getQuotedName() +
                      ",J2EEApplication=" + applicationName +
                      ",J2EEServer=" + getJ2eeServerName());
    // Same ordering rule as the other callback constructor: the callback is assigned before child
    // MBeans are built.
    addJDBCDataSourceMBeans();

  }

  /**
   * Construct a new JDBCResource Bean without a callback interface
   * @param j2eeServerName The Name of the parent J2EEServer
   * @param applicationName The name of the parent J2EEApplication
   * @param name           The Name of the Resource
   *
   */
  public JDBCResource(String domain, 
                      String j2eeServerName,
                      String name, 
                      String applicationName) {
    super(domain, j2eeServerName, name);
    this.applicationName_ = applicationName;
    // No child MBeans are registered here. Without a callback there is no driver name or location
    // to build them from.
    setBaseObjectName(":j2eeType=JDBCResource" +
                      ",name=" + getQuotedName() +
                      ",J2EEApplication=" + applicationName +
                      ",J2EEServer=" + j2eeServerName);
  }

  public JDBCResource(String name, String applicationName) {

    super(name);
    this.applicationName_ = applicationName;
    setBaseObjectName(":j2eeType=JDBCResource" +
                      ",name=" + getQuotedName() +
                      ",J2EEApplication=" + applicationName +
                      ",J2EEServer=" + getJ2eeServerName());

  }
  
  /**
   * The ObjectName to the JDBCDatasource provided by this
   * Connection Factory.
   */
  public ObjectName[] getjdbcDataSources()
    throws JMXException {

    // The leading '*' matches any domain and the trailing ",*" allows extra keys. Key order does
    // not matter when JMX matches patterns. destroyChilds, by contrast, searches only this MBean's
    // domain.
    String jdbcDataSourcePattern = 
            "*:j2eeType=JDBCDataSource" +
            ",JDBCResource=" + getQuotedName() + 
            ",J2EEApplication=" + applicationName_ +
            ",J2EEServer=" + getJ2eeServerName() + ",*";
    
    return getObjectNameForPattern(jdbcDataSourcePattern);
  }

  private final void addJDBCDataSourceMBeans()  {

    MBeanServer mbeanServer = getMBeanServer();

    // First create the JDBC driver.
    JDBCDriver jdbcDriver = new JDBCDriver(getDomain(), getJ2eeServerName(),
                                           getConnectionDriver());
    ObjectName jdbcDriverObjectName = null;

    try {
      // A data source that connects through DriverManager (no driver class) has no driver.
      jdbcDriverObjectName = getConnectionDriver() == null ? null : jdbcDriver.getobjectName();
      // Several resources can share one driver. The first resource registers it, and later ones
      // reuse the existing MBean.
      if (jdbcDriverObjectName != null && !mbeanServer.isRegistered(jdbcDriverObjectName)) {
        mbeanServer.registerMBean(jdbcDriver, jdbcDriverObjectName);
      }
    } catch (MalformedObjectNameException e) {
      // Every registration failure is rethrown unchecked, so it escapes the constructor. Anything
      // registered before the failure stays registered.
      throw new JMXRuntimeException(e);
    } catch (MBeanRegistrationException e) {
      throw new JMXRuntimeException(e);
    } catch (InstanceAlreadyExistsException e) {
      throw new JMXRuntimeException(e);
    } catch (NotCompliantMBeanException e) {
      throw new JMXRuntimeException(e);
    }

    // Then create the JDBC DataSources.
    JDBCDataSource[] mbeans = new JDBCDataSource[4];
    mbeans[0] =
        new JDBCDataSource(getDomain(), getJ2eeServerName(),
                           getQuotedName(), getQuotedXALocation(),
                           applicationName_, jdbcDriverObjectName);
    mbeans[1] =
        new JDBCDataSource(getDomain(), getJ2eeServerName(),
                           getQuotedName(),
                           getQuotedPooledLocation(), applicationName_,
                           jdbcDriverObjectName);
    mbeans[2] =
        new JDBCDataSource(getDomain(), getJ2eeServerName(),
                           getQuotedName(), getQuotedEJBLocation(),
                           applicationName_, jdbcDriverObjectName);
    mbeans[3] =
        new JDBCDataSource(getDomain(), getJ2eeServerName(),
                           getQuotedName(), getQuotedLocation(),
                           applicationName_, jdbcDriverObjectName);

    // The bound of four matches the array size. A failure stops the loop and leaves earlier data
    // sources registered. A location the data source does not set has no data source.
    for (int i = 0; i < 4; i++) {

      try {
          if (mbeans[i].getName() != null && !mbeanServer.isRegistered(mbeans[i].
                                          getobjectName())) {
            mbeanServer.registerMBean(mbeans[i],
                                      mbeans[i].getobjectName());
          }
        } catch (MalformedObjectNameException e) {
          throw new JMXRuntimeException(e);
        } catch (MBeanRegistrationException e) {
          throw new JMXRuntimeException(e);
        } catch (InstanceAlreadyExistsException e) {
          throw new JMXRuntimeException(e);
        } catch (NotCompliantMBeanException e) {
          throw new JMXRuntimeException(e);
        }
    }
  }
  
  public void destroyChilds() {
    try {
      ObjectName childPattern = new ObjectName(getDomain() + 
                                               ":j2eeType=JDBCDataSource" +
                                               ",JDBCResource=" + 
                                               getQuotedName() + 
                                               ",J2EEApplication=" + 
                                               applicationName_ +
                                               ",J2EEServer=" + 
                                               getJ2eeServerName() + 
                                               ",*");
                      
      MBeanServer mbeanServer = getMBeanServer();

      // A null query selects every name matching the pattern.
      Set childs = mbeanServer.queryNames(childPattern, null);
      for (Iterator iter = childs.iterator(); iter.hasNext(); ) {
        // The first unregister failure ends the loop and leaves the remaining children registered.
        mbeanServer.unregisterMBean((ObjectName) iter.next());
      }
    } catch (MalformedObjectNameException e){
      throw new JMXRuntimeException(e);
    } catch (InstanceNotFoundException e) {
      throw new JMXRuntimeException(e);
    } catch (MBeanRegistrationException e) {
      throw new JMXRuntimeException(e);
    }
  }
  
  /**
   * The Display Name of the Resource displayed by admin tools
   */
  public String getDisplayName() {
    return callBack_.getDisplayName();
  }

  /**
   * The jndi location of the Resource.
   */
  public final String getLocation() {
    return callBack_.getLocation();
  }

  /**
   * The jndi location of the XA Resource.
   */
  public final String getXALocation() {
    return callBack_.getXALocation();
  }

  /**
   * The jndi location of the pooled Resource.
   */
  public final String getPooledLocation() {
    return callBack_.getPooledLocation();
  }

  /**
   * The jndi location of the EJB Resource.
   */
  public final String getEJBLocation() {
    return callBack_.getEJBLocation();
  }


  /**
   * The JDBC Driver name used for this Resource
   */
  public final String getConnectionDriver() {
    return callBack_.getConnectionDriver();
  }

  /** The URL to the DataSource.
   */
  public final String getURL() {
    return callBack_.getURL();
  }

  public final String getQuotedLocation() {
    // An unset location returns null rather than quoted text, since ObjectName.quote rejects null.
    // Quoting wraps the value in double quotes and escapes special characters, so jdbc/Pool
    // becomes "jdbc/Pool" with the quotes included.
    return getLocation() == null ? null :
           ObjectName.quote(getLocation());
  }

  public final String getQuotedXALocation() {
    return getXALocation() == null ? null :
           ObjectName.quote(getXALocation());
  }

  public final String getQuotedPooledLocation() {
    return getPooledLocation() == null ? null :
           ObjectName.quote(getPooledLocation());
  }

  public final String getQuotedEJBLocation() {
    return getEJBLocation() == null ? null :
           ObjectName.quote(getEJBLocation());
  }


}
