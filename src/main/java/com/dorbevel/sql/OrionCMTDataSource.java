package com.dorbevel.sql;

import com.dorbevel.server.Application;
import com.dorbevel.server.ApplicationServerTransaction;
import com.dorbevel.server.DataSourceConfig;
import com.dorbevel.server.ThreadState;
import com.dorbevel.util.ClassOptimizerFactory;
import com.dorbevel.util.Logger;
import com.dorbevel.util.LoggingDestroyable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;

import javax.sql.PooledConnection;
import javax.sql.XADataSource;

import oracle.jdbc.pool.OracleConnectionCacheImpl;
import oracle.jdbc.pool.OracleXAConnectionCacheImpl;
import oracle.jdbc.xa.client.OracleXADataSource;

/**
 * Container-managed data source whose connections come from an XA data source. Within one
 * transaction, connections with the same user and password can share a SharedConnectionContext
 * held in m_sharedConnections.
 */
public class OrionCMTDataSource extends OrionPooledDataSource implements Serializable, Cloneable
{
  /**
   * Starts empty, so isFatalErrorCode returns false for every code until setFatalErrorCodes is
   * called.
   */
  private int[] m_fatalErrorCodes = new int[0];

  /**
   * The local m_xaDataSource object is marked transient, since it can not
   * be serialized; it is rebuilt when this data source is deserialized.
   */
  private transient XADataSource m_xaDataSource;

  /**
   * The emulated XA data source, kept so it can be reused when this
   * data source is deserialized.
   */
  private DriverManagerXADataSource m_emulatedXADataSource;

  /**
   * Transient and built on first use by getBCELFactory, so a deserialized instance creates a new
   * factory when it first needs one.
   */
  private transient SQLBCELProxyFactory m_bcelProxyFactory = null;

  /* database link name */
  private String m_dblink;

  /**
   * The m_sharedConnections object is marked transient, since HashMap should
   * be re-initialized when this DataSource is deserialized.
   */
  private transient HashMap m_sharedConnections = new HashMap();

  /**
   * Must be set through setConfig before initFromConfig or readObject runs, since both use it
   * without a null check.
   */
  private DataSourceConfig m_config = null;
  /**
   * When null, initFromConfig builds an Oracle XA cache; otherwise it loads the class named here
   * by reflection.
   */
  private DataSourceConfig m_xaDataSourceConfig = null;

  // name of the running application
  private String m_appName = "";

  // the kind of driver the configured URL names
  private boolean m_oracleDriver = false;
  private boolean m_db2Driver = false;

  public void setOracleDriver(boolean oracleDriver)
  {
      m_oracleDriver = oracleDriver;
  }

  public boolean isOracleDriver()
  {
      return m_oracleDriver;
  }

  public void setIsDB2Driver(boolean db2Driver)
  {
      m_db2Driver = db2Driver;
  }

  public boolean isDB2Driver()
  {
      return m_db2Driver;
  }

  /**
   * Set the name of the application this CMT datasource is for
   * if it is non-null
   */
  public void setAppName(String appName)
  {
      // A null name keeps the previous value, so m_appName is never null.
      if (appName != null)
          m_appName = appName;
  }

  public String getAppName()
  {
      return m_appName;
  }

  /**
   * Set the datasource configuration object so it can be used later to reconstuct
   * properties within the driver that were originally set before the driver was used.
  **/
  public void setConfig(DataSourceConfig config)
  {
    m_config = config;
  }

  public void setXADataSourceConfig(DataSourceConfig xaDataSourceConfig)
  {
    m_xaDataSourceConfig = xaDataSourceConfig;
  }

  /**
   * Sets up the application server accelerator datasource with the default.
   * cache manager, physical data source, etc.
  **/
  public void initFromConfig(XADataSource xaDataSource)
    throws InstantiationException
  {
    // The XA source is chosen first and the pool limits are set next. The configured properties
    // are applied to this object last, so they win over the setters above for any property both
    // touch.
    setLocation(m_config.getLocation());

    if (xaDataSource != null)
    {
        // if this datasource is being reloaded after deserialization
        // there may be a xadatasource specified to use.
        setXADataSource(xaDataSource);
    }
    else
    {
        if (m_xaDataSourceConfig == null)
        {
            // Use the default Oracle XADataSource in case one is not specified in the configuration file.
            try {
                // Properties are set on the raw XA source before it is wrapped, then the same
                // configuration is applied to the cache around it.
                OracleXADataSource oxads = new OracleXADataSource();

                // Set the properties of the datasource from the configuration file
                Application.setDataSourceProperties(oxads, m_config, m_appName);
                OracleXAConnectionCacheImpl oxacci = new OracleXAConnectionCacheImpl(oxads);
                // Set the properties of the datasource cache manager from the configuration file
                Application.setDataSourceProperties(oxacci, m_config, m_appName);

                setXADataSource(oxacci);
            } catch (SQLException e) {
                e.printStackTrace();
                // The SQLException is only printed; the thrown InstantiationException carries a
                // message and no cause.
                throw new InstantiationException("error in creating OracleXAConnectionCacheImpl");
            }
        }
        else
        {
            // A custom XADataSource was specified.  Attempt to load the class.
            Object object = null;
            String className = m_xaDataSourceConfig.getClassName();
            try {
                // The class needs a public no-argument constructor. Each reflective failure
                // becomes an InstantiationException that names the class.
                Class clazz = Class.forName(className);
                object = clazz.newInstance();
            }
            catch (InstantiationException e) {
               throw new InstantiationException("Unable to initialize DataSource of type " + className);
            }
            catch (IllegalAccessException e) {
             throw new InstantiationException("Unable to initialize DataSource of type " + className +
                                                    " (not a public class)");
            }
            catch (ClassNotFoundException e) {
               throw new InstantiationException("Unable to find DataSource of type " + className);
            }

            // The type check comes after construction, so a class of the wrong type is still
            // instantiated once before it is rejected.
            if ( !(object instanceof XADataSource )) {
               throw new InstantiationException("Attempting to build: " + className + ".  It must be an instance of XADataSource.");
            }


            // Set the properties of the custom datasource from the configuration file
            Application.setDataSourceProperties(object, m_config, m_appName);

            setXADataSource((XADataSource) object);
        }
    }
    

    // The password is copied only when a username is configured; otherwise the current credentials
    // stay.
    if (m_config.getUsername() != null)
    {
        setUsername(m_config.getUsername());
        setPassword(m_config.getPassword());
    }

    // A zero or negative retry interval, attempt count or minimum leaves the current value
    // unchanged. The maximum below is always applied.
    if (m_config.getConnectionRetryInterval() > 0)
    {
        setConnectionRetryInterval(m_config.getConnectionRetryInterval());
    }

    if (m_config.getMaxConnectionAttempts() > 0)
    {
        setMaxConnectionAttempts(m_config.getMaxConnectionAttempts());
    }

    setMaxConnections(m_config.getMaxConnections());

    if (m_config.getMinConnections() > 0)
    {
      setMinConnections(m_config.getMinConnections());
    }

    setCleanAvailableConnectionsThreshold(m_config.getCleanAvailableConnectionsThreshold());

    setRacEnabled(m_config.isRacEnabled());

    setTimeout(m_config.getInactivityTimeout());

    // A wait timeout of exactly 60000 is not passed on and leaves the current setting in place.
    if (m_config.getWaitTimeout() != 60000L)
    {
        setWaitTimeout(m_config.getWaitTimeout());
    }

    String dbUrl = m_config.getURL();
    if (dbUrl != null)
    {
        // The prefixes may appear anywhere in the URL. The Oracle test is checked first, so at
        // most one driver flag is set here, and neither flag is ever cleared.
        if (dbUrl.indexOf("jdbc:oracle:thin:") >= 0
            || dbUrl.indexOf("jdbc:oracle:oci8:") >= 0
            || dbUrl.indexOf("jdbc:oracle:oci:") >= 0)
        {
            setOracleDriver(true);
        }
        else if (dbUrl.indexOf("jdbc:db2:") >= 0)
        {
            setIsDB2Driver(true);
        }
    }

    // Apply the configured properties to this data source.
    Application.setDataSourceProperties(this, m_config, m_appName);
  }
 
  protected PooledConnection getPooledConnection()
      throws SQLException
  {
    // A NullPointerException, not an SQLException, is thrown before initialization or after
    // destroy.
    if (m_xaDataSource == null)
    {
      throw new NullPointerException("XADataSource was null");
    }
    // With no username, the no-argument call is used, so the XA source applies its own default
    // credentials.
    if (username == null)
    {
      return m_xaDataSource.getXAConnection();
    }
    else
    {
      return m_xaDataSource.getXAConnection(username, password);
    }
  }

  protected PooledConnection getPooledConnection(String username, String password)
      throws SQLException
  {
    if (m_xaDataSource == null)
    {
      throw new NullPointerException("XADataSource was null");
    }
    return m_xaDataSource.getXAConnection(username, password);
  }

  /**
   * Sets the xa data source, also known as the physical data source.
  **/
  public void setXADataSource(XADataSource source)
  {
    m_xaDataSource = source;
    // An Oracle cache is also handed to the pool. A DriverManagerXADataSource is kept in a
    // non-transient field so readObject can reuse it; other types live only in the transient
    // field.
    if (source instanceof OracleConnectionCacheImpl)
    {
      setOracleConnectionCacheImpl((OracleConnectionCacheImpl) source);
    }
    else if (source instanceof DriverManagerXADataSource)
    {
      m_emulatedXADataSource = (DriverManagerXADataSource) source;
    }
  }

  /**
   * Gets the xa data source, also known as the physical data source.
  **/
  public XADataSource getXADataSource()
  {
    return m_xaDataSource;
  }

  /**
   * This retrieves a shareable Connection using the default username and password.
  **/
  public Connection getConnection()
      throws SQLException
  {
    // Connections are shareable by default. UnshareableConnectionsDataSource calls the protected
    // overloads with false.
    return getConnection(username, password, true);
  }

  protected Connection getConnection(boolean shareable)
      throws SQLException
  {
    return getConnection(username, password, shareable);
  }


  /**
   * This retrieves a shareable Connection using the specified user name and password.
  **/
  public Connection getConnection(String username, String password)
      throws SQLException
  {
    return getConnection(username, password, true);
  }

  protected Connection getConnection(String username, String password, boolean shareable)
      throws SQLException
  {
    // Oracle sources get their connection wrapped in a proxy from this instance's factory. The
    // class-name checks also catch Oracle XA sources whose URL never set the Oracle flag.
    Connection conn = null;

    /* If its an Oracle JDBC driver return a Proxy and also pass a Factory
       so that additional Proxy create calls can use the optimised
       factory (will avoid creating lots of classes at runtime)
     */
    if (isOracleDriver() || m_xaDataSource.getClass().getName().equals("oracle.jdbc.xa.client.OracleXADataSource") ||
        m_xaDataSource.getClass().getName().equals("com.dorbevel.sql.OracleXAPoolDataSource"))
      conn = OracleConnectionBCELProxy.getConnectionBCELProxy(ClassOptimizerFactory.getInstance().getOrionCMTConnection(this, username, password, shareable), getBCELFactory());
    else
      conn = ClassOptimizerFactory.getInstance().getOrionCMTConnection(this, username, password, shareable);

    return conn;
  }

  /**
    * Sets the database link (stored in upper case).
    */
   public void setdblink(String value)
   {
      if (System.getProperty("transaction.debug", "false").equalsIgnoreCase("true"))
         System.out.println("Setting dblink in OrionPooledDataSource2" + value);
         
      // Stored upper-cased, and getdblink returns that form.
      this.m_dblink = value.toUpperCase();
   }
   
   /**
    * Gets the dblink.
    */
   public String getdblink()
   {
      return m_dblink;
   }

  /**
   * Print the debug message with thread information.
  **/
  protected void debug(String msg)
  {
    System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-OrionCMTDataSource." + msg);
  }

  /* Lazily creates the proxy factory for this instance, using the current
     thread's context class loader as the parent loader.
  */

  private synchronized SQLBCELProxyFactory getBCELFactory()
  {
    // The factory's loader uses the first caller's context class loader as its parent. Later
    // callers reuse that factory whatever their own loader is.
    if (m_bcelProxyFactory == null)
      m_bcelProxyFactory = new SQLBCELProxyFactory(new BCELProxyClassLoader(Thread.currentThread().getContextClassLoader()));
    return m_bcelProxyFactory;
  }

  public void destroy(Logger logger)
  {
    super.destroy(logger);
    // Destroy is forwarded only if the XA source supports it. The field is then cleared, so
    // getPooledConnection throws until an XA source is set again.
    if (m_xaDataSource instanceof LoggingDestroyable)
    {
      ((LoggingDestroyable) m_xaDataSource).destroy(logger);
    }
    m_xaDataSource = null;
  }

  /**
   * The map has two levels: transaction, then user/password key, then context. A second add for
   * the same transaction and key replaces the earlier context.
   */
  protected void addSharedConnectionContext(ApplicationServerTransaction transaction, String user, String password, SharedConnectionContext sharedConnectionContext)
  {
    // Using a synchronization object will prevent the possiblilty of ConcurrentModificationException's
    synchronized (m_sharedConnections)
    {
      HashMap contexts = (HashMap) m_sharedConnections.get(transaction);
      if (contexts == null)
      {
        contexts = new HashMap();
        m_sharedConnections.put(transaction, contexts);
      }
      contexts.put(new SharedConnectionContextKey(user, password), sharedConnectionContext);
    }
  }

  protected SharedConnectionContext getSharedConnectionContext(ApplicationServerTransaction transaction, String user, String password)
  {
    SharedConnectionContext sharedConnectionContext = null;
    // Using a synchronization object will prevent the possiblilty of ConcurrentModificationExceptions
    synchronized (m_sharedConnections)
    {
      HashMap contexts = (HashMap) m_sharedConnections.get(transaction);
      if (contexts != null)
      {
        // A null user or password matches an empty one, because the key normalizes both.
        sharedConnectionContext = (SharedConnectionContext) contexts.get(new SharedConnectionContextKey(user, password));
      }
    }
    return sharedConnectionContext;
  }

  protected void removeAllSharedConnectionContexts(ApplicationServerTransaction transaction)
  {
    // Using a synchronization object will prevent the possiblilty of ConcurrentModificationExceptions
    synchronized (m_sharedConnections)
    {
      // Drops every context of the transaction at once; SharedConnectionContext.afterCompletion
      // calls this.
      m_sharedConnections.remove(transaction);
    }
  }

  private void readObject(ObjectInputStream in)
         throws ClassNotFoundException, IOException
  {
    // Field initializers do not run on deserialization, so the transient map is recreated here.
    // The XA source is then rebuilt from the serialized config, reusing the emulated source when
    // there is one.
    in.defaultReadObject();
    m_sharedConnections = new HashMap();
    // Attempt to re-initialize the transient m_xaDataSource from the configuration
    try
    {
      // Reuse the emulated XA data source if there is one
      if (m_emulatedXADataSource != null)
      {
        initFromConfig(m_emulatedXADataSource);
      }
      else
      {
        initFromConfig(null);
      }
    }
    catch (InstantiationException e)
    {
      // Wrapped because readObject may only throw IOException or ClassNotFoundException.
      throw new IOException("Exception initializing data source.  Exception: " + e);
    }
  }

  private class SharedConnectionContextKey {
      private String m_user;
      private String m_password;

      public SharedConnectionContextKey(String user, String password)
      {
          // Null is stored as "", so equals and hashCode never see a null field.
          if (user == null)
          {
              user = "";
          }
          m_user = user;
          if (password == null)
          {
              password = "";
          }
          m_password = password;
      }

      public String getUser()
      {
          return m_user;
      }

      public String getPassword()
      {
          return m_password;
      }

      public int hashCode()
      {

          // Equal keys give equal concatenations, so hashCode agrees with equals. ("ab","c") and
          // ("a","bc") share a hash, but equals still tells them apart.
          String result = m_user + m_password;
          return result.hashCode();
      }

      public boolean equals(Object obj)
      {
          if (obj == null) return false;
          if (obj == this) return true;
          if ( !(obj instanceof SharedConnectionContextKey) ) return false;

          SharedConnectionContextKey otherObj = (SharedConnectionContextKey) obj;
          return (areObjectsEqual(m_user, otherObj.getUser())
                  && areObjectsEqual(m_password, otherObj.getPassword()));
      }

      private final boolean areObjectsEqual(Object o1, Object o2)
      {
          if (o1 == null)
          {
              return o2 == null;
          }
          return o1.equals(o2);
      }
  }

  public int[] getFatalErrorCodes() {
      return m_fatalErrorCodes;
  }

  public void setFatalErrorCodes(int[] fatalErrorCodes) {
      // Make a copy of the array from the caller's object.
      m_fatalErrorCodes = new int[fatalErrorCodes.length];
      for (int i=0; i < fatalErrorCodes.length; i++) {
          m_fatalErrorCodes[i] = fatalErrorCodes[i];
      }
  }

  public boolean isFatalErrorCode(int errorCode) {
      // Linear scan; duplicate codes change nothing.
      for (int i=0; i < m_fatalErrorCodes.length; i++) {
          if (m_fatalErrorCodes[i] == errorCode) {
              return true;
          }
      }
      return false;
  }
}
