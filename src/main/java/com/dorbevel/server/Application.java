package com.dorbevel.server;

import com.dorbevel.naming.ContextClassLoader;
import com.dorbevel.naming.ContextUtils;
import com.dorbevel.security.Group;
import com.dorbevel.security.PermissionDescriptor;
import com.dorbevel.security.User;
import com.dorbevel.security.UserAlreadyExistsException;
import com.dorbevel.security.UserManager;
import com.dorbevel.server.administration.ManagedObjects;
import com.dorbevel.server.connector.ApplicationConnectionManager;
import com.dorbevel.server.connector.deployment.ConnectorArchive;
import com.dorbevel.server.connector.deployment.ConnectorPropertySet;
import com.dorbevel.server.deployment.ConnectorModule;
import com.dorbevel.server.deployment.EnterpriseArchive;
import com.dorbevel.server.deployment.WebModule;
import com.dorbevel.server.ejb.EJBContainer;
import com.dorbevel.server.ejb.database.DatabaseSchema;
import com.dorbevel.server.http.HttpApplicationConfig;
import com.dorbevel.server.http.HttpServer;
import com.dorbevel.server.http.XMLHttpApplicationConfigContext;
import com.dorbevel.sql.DriverManagerConnectionPoolDataSource;
import com.dorbevel.sql.DriverManagerDataSource;
import com.dorbevel.sql.DriverManagerXADataSource;
import com.dorbevel.sql.OrionCMTDataSource;
import com.dorbevel.sql.OrionPooledDataSource;
import com.dorbevel.util.ConfigUtils;
import com.dorbevel.util.ErrorHandler;
import com.dorbevel.util.LogEvent;
import com.dorbevel.util.Logger;
import com.dorbevel.util.LoggingDestroyable;
import com.dorbevel.util.ObjectUtils;
import com.dorbevel.xml.XMLUtils;
import com.dorbevel.util.SystemUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.HashSet;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.sql.DataSource;
import javax.sql.XADataSource;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import javax.naming.Context;

import oracle.dms.instrument.Noun;
import oracle.dms.instrument.NounIntf;
import oracle.oc4j.admin.management.callbackinterfaces.J2EEApplicationCallBackIf;

/**
 * An application of the server: the default (global) application, or one named in server.xml or
 * deployed later, which inherits from its parent. Its configuration is the one a deployment has
 * read already (the reference's); the running server reads it from the reference's URL and starts
 * the application's data sources, connectors and beans (the blob version of this class). Code
 * running in the application itself, outside its modules, has the application as its context
 * container.
 */
public class Application
  implements ContextContainer, J2EEApplicationCallBackIf
{
  /**
   * Whether an application takes over the bean class loader of an application started later with
   * the same parent, libraries and archive, rather than loading the classes anew (property
   * share.classes).
   */
  public static final boolean SHARE_CLASSES = SystemUtils.getSystemBoolean( "share.classes", false );

  private static NounIntf j2eeNoun;

  private ApplicationServer server;
  private Application parent;
  private boolean secure;
  private ErrorHandler errorHandler;
  private ApplicationConfigReference reference;
  private long started;
  private volatile boolean initialized;
  private volatile boolean destroyed;
  private Object deployedJEMApplication;
  private boolean removeWebModuleTempDir;

  /**
   * The configuration; ApplicationContext reads its namespace rules.
   */
  ApplicationConfig config;

  /**
   * The log the configuration names, or null; messages then go to the server's log.
   */
  Logger logger;

  private ApplicationContext context;
  private ClassLoader libraryClassLoader;
  private EJBContainer ejbContainer;
  private Map webConfigs = new HashMap();
  private List resources = Collections.synchronizedList( new ArrayList() );

  /**
   * The data sources addDataSource added, by location: each configuration with its data source.
   */
  private Map addedDataSources = new HashMap();

  /**
   * The keys of addDataSource's map, each followed by the &lt;data-source&gt; attribute it gives.
   */
  private static final String[] DATA_SOURCE_KEYS = { "className", "class", "displayName", "name", "location", "location", "xaLocation", "xa-location",
    "ejbLocation", "ejb-location", "connectionDriver", "connection-driver", "username", "username", "password", "password", "url", "url",
    "maxInactivityTimeout", "inactivity-timeout", "minConnections", "min-connections", "maxConnections", "max-connections" };
  private Map databaseSchemas = new HashMap();

  public Application( ApplicationServer server, Application parent, boolean secure, ErrorHandler errorHandler, ApplicationConfigReference reference )
    throws InstantiationException
  {
    this.server = server;
    this.parent = parent;
    this.secure = secure;
    this.errorHandler = errorHandler;
    this.reference = reference;

    config = reference.getConfig() != null ? reference.getConfig() : readConfig();
    started = System.currentTimeMillis();
    EnterpriseArchive archive = (EnterpriseArchive) config;
    logger = archive.getLogger();
    if ( parent == null )
      server.setDefaultApplication( this );
    context = ApplicationContext.createApplicationContext( this );
    libraryClassLoader = parent == null ? Application.class.getClassLoader() : parent.getEJBContainer().getBeansClassLoader();

    try
    {
      initDataSources();
      ejbContainer = new EJBContainer( this, parent == null ? null : parent.getEJBContainer() );
      initConnectors( loadConnectors( archive, null, null ) );
      ejbContainer.setConfig( archive, null );
    }
    catch ( InstantiationException e )
    {
      destroy();
      throw e;
    }
    initialized = true;

    try
    {
      ManagedObjects.registerApplication( this );
    }
    catch ( InstantiationException e )
    {
      destroy();
      throw e;
    }
  }

  /**
   * Reads the configuration at the reference's URL: an enterprise archive (unpacked next to itself
   * when it is a file) or a configuration file (.xml), with its deployment settings from its
   * deployment folder. An archive deployed for the first time gets its settings written there.
   */
  private ApplicationConfig readConfig()
    throws InstantiationException
  {
    URL url = reference.getURL();
    boolean packaged = url != null && !url.getFile().endsWith( ".xml" );

    try
    {
      if ( packaged )
        url = ApplicationServer.autoUnpack( url, false, errorHandler );

      EnterpriseArchive archive = EnterpriseArchive.getArchive( getName(), url, parent == null ? null : (XMLServerConfig) parent.getConfig(), packaged );
      if ( packaged )
        archive.setContext( ContextUtils.getContext( archive.getURL(), true ) );
      archive.setDeploymentURL( getDeploymentURL() );
      archive.init();
      if ( archive.initDeployment() == null && packaged )
        archive.storeDeployment();
      return archive;
    }
    catch ( IOException e )
    {
      throw new InstantiationException( "Error reading application " + getName() + " at " + url + ": " + e.getMessage() );
    }
  }

  /**
   * The application's own deployment folder, else the one of its name in the server's.
   */
  private URL getDeploymentURL()
    throws IOException
  {
    if ( reference.getDeploymentDirectory() != null )
      return reference.getDeploymentDirectory();

    ApplicationServerConfig serverConfig = server.getConfig();
    return ConfigUtils.getURL( serverConfig.getURL(), serverConfig.getDeploymentDirectory() + "/" + getName() );
  }

  /**
   * The monitoring noun "/oc4j" under which each application's metrics lie.
   */
  public static synchronized NounIntf getJ2eeNoun()
  {
    if ( j2eeNoun == null )
      j2eeNoun = Noun.create( "/oc4j", "oc4j" );

    return j2eeNoun;
  }

  public String getName()
  {
    return reference.getName();
  }

  public Application getApplication()
  {
    return this;
  }

  /**
   * The contents of the application's archive, or null.
   */
  public Context getAssemblyContext()
  {
    return config == null ? null : config.getContext();
  }

  /**
   * The loader of the application's classes: that of the server for the default application.
   */
  public ClassLoader getClassLoader()
  {
    return ejbContainer == null ? libraryClassLoader : ejbContainer.getBeansClassLoader();
  }

  /**
   * The application's naming context, once the server has made one.
   */
  public Context getEnvironmentContext()
  {
    return context;
  }

  public ApplicationConfig getConfig()
  {
    return config;
  }

  /**
   * The application's JNDI context (java:comp/...).
   */
  public ApplicationContext getContext()
  {
    return context;
  }

  public EJBContainer getEJBContainer()
  {
    return ejbContainer;
  }

  /**
   * The loader the application's classes are loaded under: its parent's bean loader, and the
   * server's for the default application.
   */
  public ClassLoader getLibraryClassLoader()
  {
    return libraryClassLoader;
  }

  /**
   * The class path generated code is compiled with: the server's, the parents' libraries and the
   * application's; it ends with a path separator.
   */
  public String getClasspath()
  {
    StringBuffer classpath = new StringBuffer( parent == null ? System.getProperty( "java.class.path" ) : parent.getClasspath() );

    if ( ejbContainer != null )
      ejbContainer.appendLibraryPaths( classpath );
    if ( classpath.length() > 0 && classpath.charAt( classpath.length() - 1 ) != File.pathSeparatorChar )
      classpath.append( File.pathSeparatorChar );
    return classpath.toString();
  }

  /**
   * Writes back the archives the bean class loader compiled classes into, before the beans are
   * deployed anew.
   */
  public void flushDynamicLoaders()
  {
    if ( ejbContainer != null && ejbContainer.getBeansClassLoader() instanceof ContextClassLoader )
      ( (ContextClassLoader) ejbContainer.getBeansClassLoader() ).flushCache();
  }

  /**
   * A resource of the application (java:comp/resource/name): what its context, or its parent's,
   * holds under name.
   */
  public Object lookupResource( String name )
    throws InstantiationException, NamingException
  {
    try
    {
      return context.lookup( name );
    }
    catch ( NameNotFoundException e )
    {
      throw new InstantiationException( "No resource named " + name + " in " + this );
    }
  }

  /**
   * The descriptor of the web module of that name, read the way the web sites read it.
   */
  public synchronized HttpApplicationConfig getHttpApplicationConfig( String name )
    throws InstantiationException
  {
    XMLHttpApplicationConfigContext configContext = (XMLHttpApplicationConfigContext) webConfigs.get( name );

    if ( configContext == null )
    {
      EnterpriseArchive archive = (EnterpriseArchive) config;
      WebModule module = null;
      for ( Iterator i = archive.getWebApplications().iterator(); i.hasNext() && module == null; )
      {
        WebModule candidate = (WebModule) i.next();
        if ( candidate.getName().equals( name ) )
          module = candidate;
      }
      if ( module == null )
        throw new InstantiationException( this + " has no web-app named " + name );

      HttpServer httpServer = server.getHttpServer();
      configContext = new XMLHttpApplicationConfigContext( archive, name, archive.getURL(), module.getPath(), httpServer == null ? null : httpServer.getConfig().getDefaultHttpApplicationConfig(), module.getContextRoot(), getUserManager(), 0, false, false );
      webConfigs.put( name, configContext );
    }
    return configContext.getConfiguration();
  }

  /**
   * Reads the resource adapters of archive (only the one called name, when name is given) with
   * their deployment settings: those given as deploymentData, else those of the adapter's folder in
   * the deployment folder. An adapter deployed into the server lies in the server's connector
   * folder, in a folder of its name; one of the archive in the archive.
   */
  public List loadConnectors( EnterpriseArchive archive, String deploymentData, String name )
    throws InstantiationException
  {
    List connectors = new ArrayList();

    for ( Iterator i = archive.getConnectorModules().iterator(); i.hasNext(); )
    {
      ConnectorModule module = (ConnectorModule) i.next();
      if ( name != null && !name.equals( module.getName() ) )
        continue;

      ConnectorArchive connector = new ConnectorArchive( archive );
      connector.setName( module.getName() );
      try
      {
        URL url = archive.getDeployedConnectors().contains( module ) ? new File( new File( server.getConfig().getConnectorDirectory(), module.getName() ), module.getPath() ).toURL() : ConfigUtils.getURL( archive.getURL(), module.getPath() );
        connector.setContext( ContextUtils.getContext( url, false ) );

        Context deployment = archive.getDeploymentContext();
        if ( deployment != null )
        {
          try
          {
            connector.setDeploymentContext( (Context) deployment.lookup( module.getName() ) );
          }
          catch ( NameNotFoundException e )
          {
            connector.setDeploymentContext( deployment.createSubcontext( module.getName() ) );
          }
        }
      }
      catch ( IOException e )
      {
        throw new InstantiationException( "Error reading resource adapter " + module.getName() + ": " + e.getMessage() );
      }
      catch ( NamingException e )
      {
        throw new InstantiationException( "Error creating the deployment folder of resource adapter " + module.getName() + ": " + e.getMessage() );
      }

      connector.init();
      if ( deploymentData != null )
        connector.initDeployment( deploymentData.getBytes() );
      else
        connector.initDeployment();
      connectors.add( connector );
    }
    return connectors;
  }

  /**
   * Starts a connection manager for each connection factory of the resource adapters, which binds
   * the factory in the application's context.
   */
  public void initConnectors( List connectors )
    throws InstantiationException
  {
    for ( Iterator i = connectors.iterator(); i.hasNext(); )
    {
      ConnectorArchive connector = (ConnectorArchive) i.next();

      for ( Iterator j = connector.getConnectorPropertySets().iterator(); j.hasNext(); )
      {
        ApplicationConnectionManager manager = new ApplicationConnectionManager();
        manager.init( this, connector, (ConnectorPropertySet) j.next(), server.getTaskManager() );
        resources.add( manager );
      }
      ManagedObjects.registerConnector( this, connector );
    }
  }

  /**
   * Creates the data sources of the application's data-sources file and binds each at its
   * location, in file order, so a data source built on another (source-location, xa-location)
   * finds it bound. The server's task manager runs the cleanup of each pool (pooled and EJB
   * ones) every taskmanager-interval.
   */
  private void initDataSources()
    throws InstantiationException
  {
    for ( Iterator i = config.getDataSourceConfigs().iterator(); i.hasNext(); )
      startDataSource( (DataSourceConfig) i.next() );
  }

  /**
   * Creates the data source, binds it at its location and gives its pool to the task manager.
   */
  private Object startDataSource( DataSourceConfig dataSourceConfig )
    throws InstantiationException
  {
    Object dataSource = createDataSource( dataSourceConfig );

    try
    {
      context.rebind( dataSourceConfig.getLocation(), dataSource );
    }
    catch ( NamingException e )
    {
      throw new InstantiationException( "Error binding data source " + dataSourceConfig.getLocation() + ": " + e.getMessage() );
    }
    resources.add( dataSource );
    if ( dataSource instanceof OrionPooledDataSource )
      server.getTaskManager().addTask( (OrionPooledDataSource) dataSource, dataSourceConfig.getTaskManagerInterval(), dataSourceConfig.getLocation() );
    return dataSource;
  }

  private Object createDataSource( DataSourceConfig dataSourceConfig )
    throws InstantiationException
  {
    Object dataSource;
    try
    {
      dataSource = Class.forName( dataSourceConfig.getClassName(), true, libraryClassLoader ).newInstance();
    }
    catch ( ClassNotFoundException e )
    {
      throw new InstantiationException( "Unable to find data source class " + dataSourceConfig.getClassName() + " of " + dataSourceConfig.getLocation() );
    }
    catch ( IllegalAccessException e )
    {
      throw new InstantiationException( "Data source class " + dataSourceConfig.getClassName() + " of " + dataSourceConfig.getLocation() + " is not public" );
    }

    try
    {
      if ( dataSource instanceof OrionCMTDataSource )
      {
        OrionCMTDataSource cmt = (OrionCMTDataSource) dataSource;
        cmt.setAppName( getName() );
        cmt.setConfig( dataSourceConfig );
        cmt.initFromConfig( dataSourceConfig.getXASourceLocation() == null ? null : (XADataSource) context.lookup( dataSourceConfig.getXASourceLocation() ) );
        if ( dataSourceConfig.getFatalErrorCodes() != null )
        {
          ErrorCodeConfig[] errorCodes = dataSourceConfig.getFatalErrorCodes().getErrorCodes();
          int[] codes = new int[errorCodes.length];
          for ( int j = 0; j < codes.length; j++ )
            codes[j] = errorCodes[j].getCode();
          cmt.setFatalErrorCodes( codes );
        }
        return cmt;
      }

      if ( dataSourceConfig.getSourceLocation() != null )
      {
        DataSource source = (DataSource) context.lookup( dataSourceConfig.getSourceLocation() );
        if ( dataSource instanceof DriverManagerXADataSource )
          ( (DriverManagerXADataSource) dataSource ).setDataSource( source );
        else if ( dataSource instanceof OrionPooledDataSource )
          ( (OrionPooledDataSource) dataSource ).setDataSource( new DriverManagerConnectionPoolDataSource( source ) );
      }
      if ( dataSource instanceof OrionPooledDataSource )
      {
        // the pool settings no bean property carries (an EJB one takes them in initFromConfig)
        OrionPooledDataSource pool = (OrionPooledDataSource) dataSource;
        pool.setWaitTimeout( dataSourceConfig.getWaitTimeout() );
        pool.setTimeout( dataSourceConfig.getInactivityTimeout() );
        pool.setMaxConnectionAttempts( dataSourceConfig.getMaxConnectionAttempts() );
        pool.setConnectionRetryInterval( dataSourceConfig.getConnectionRetryInterval() );
        pool.setCleanAvailableConnectionsThreshold( dataSourceConfig.getCleanAvailableConnectionsThreshold() );
        pool.setRacEnabled( dataSourceConfig.isRacEnabled() );
      }
      if ( dataSource instanceof DriverManagerDataSource )
      {
        DriverManagerDataSource driverManager = (DriverManagerDataSource) dataSource;
        driverManager.setLogin( dataSourceConfig.getUsername(), dataSourceConfig.getPassword() );
        if ( dataSourceConfig.getConnectionDriver() != null )
          driverManager.instantiateDataSourceDriver( dataSourceConfig.getConnectionDriver(), libraryClassLoader );
      }
    }
    catch ( NamingException e )
    {
      throw new InstantiationException( "Data source " + dataSourceConfig.getLocation() + " refers to a missing data source: " + e.getMessage() );
    }
    setDataSourceProperties( dataSource, dataSourceConfig, getName() );
    return dataSource;
  }

  /**
   * Sets the bean properties of a data source from its configuration: location, URL, username,
   * password, the connection limits and the configuration's own properties, each where the data
   * source has such a property (names compared without case).
   */
  public static void setDataSourceProperties( Object dataSource, DataSourceConfig dataSourceConfig, String applicationName )
    throws InstantiationException
  {
    Properties values = new Properties();
    if ( dataSourceConfig.getLocation() != null )
      values.setProperty( "location", dataSourceConfig.getLocation() );
    if ( dataSourceConfig.getURL() != null )
      values.setProperty( "URL", dataSourceConfig.getURL() );
    if ( dataSourceConfig.getUsername() != null )
      values.setProperty( "username", dataSourceConfig.getUsername() );
    if ( dataSourceConfig.getPassword() != null )
      values.setProperty( "password", dataSourceConfig.getPassword() );
    if ( dataSourceConfig.getMaxConnections() > 0 )
      values.setProperty( "maxConnections", String.valueOf( dataSourceConfig.getMaxConnections() ) );
    if ( dataSourceConfig.getMinConnections() > 0 )
      values.setProperty( "minConnections", String.valueOf( dataSourceConfig.getMinConnections() ) );
    values.putAll( dataSourceConfig.getProperties() );

    for ( Iterator i = values.entrySet().iterator(); i.hasNext(); )
    {
      Map.Entry value = (Map.Entry) i.next();
      try
      {
        ObjectUtils.setProperty( dataSource, (String) value.getKey(), (String) value.getValue(), true, false );
      }
      catch ( Exception e )
      {
        throw new InstantiationException( "Error setting " + value.getKey() + " of data source " + dataSourceConfig.getLocation() + " in application " + applicationName + ": " + e );
      }
    }
  }

  /**
   * The data source of the application's data-sources file declared at location (or whose XA or
   * EJB location it is); null when the file has none.
   */
  private DataSourceConfig getDataSourceConfig( String location )
  {
    for ( Iterator i = config.getDataSourceConfigs().iterator(); i.hasNext(); )
    {
      DataSourceConfig dataSourceConfig = (DataSourceConfig) i.next();
      if ( location.equals( dataSourceConfig.getLocation() ) || location.equals( dataSourceConfig.getXALocation() ) || location.equals( dataSourceConfig.getEJBLocation() ) )
        return dataSourceConfig;
    }
    return null;
  }

  /**
   * The location container-managed beans use for the data source named name (its ejb-location);
   * the default data source when name is null; name itself when no data source of the
   * application or its parents has an EJB location for it.
   */
  public String getProperCMTSourceName( String name )
  {
    if ( name == null )
      name = ( (EnterpriseArchive) config ).getDefaultDataSource();
    if ( name == null )
      return null;

    DataSourceConfig dataSourceConfig = getDataSourceConfig( name );
    if ( dataSourceConfig == null )
      return parent == null ? name : parent.getProperCMTSourceName( name );
    return dataSourceConfig.getEJBLocation() == null ? name : dataSourceConfig.getEJBLocation();
  }

  /**
   * The database schema (column types, key syntax) of the data source named name (the default data
   * source when name is null): read from the database-schema file the data source names (relative
   * to the application's configuration), PostgreSQL's when it names none.
   */
  public DatabaseSchema getDatabaseSchema( String name )
    throws InstantiationException
  {
    if ( name == null )
      name = ( (EnterpriseArchive) config ).getDefaultDataSource();

    DataSourceConfig dataSourceConfig = name == null ? null : getDataSourceConfig( name );
    if ( dataSourceConfig == null )
    {
      if ( parent == null )
        throw new InstantiationException( "No data source named " + name + " in " + this );
      return parent.getDatabaseSchema( name );
    }
    if ( dataSourceConfig.getSchema() == null )
      return DatabaseSchema.getPostgreSQLSchema();

    synchronized ( databaseSchemas )
    {
      DatabaseSchema schema = (DatabaseSchema) databaseSchemas.get( dataSourceConfig.getSchema() );
      if ( schema == null )
      {
        URL url = null;
        try
        {
          url = ConfigUtils.getURL( config.getURL(), dataSourceConfig.getSchema() );
          schema = new DatabaseSchema( XMLUtils.getDocument( url, null ).getDocumentElement() );
        }
        catch ( IOException e )
        {
          throw new InstantiationException( "Error reading database schema " + url + ": " + e.getMessage() );
        }
        catch ( SAXException e )
        {
          throw new InstantiationException( "Error parsing database schema " + url + ": " + e.getMessage() );
        }
        databaseSchemas.put( dataSourceConfig.getSchema(), schema );
      }
      return schema;
    }
  }

  public ApplicationServer getServer()
  {
    return server;
  }

  public ApplicationServer getApplicationServer()
  {
    return server;
  }

  public Application getParent()
  {
    return parent;
  }

  /**
   * The users of the application: those of its own principals file, else those of its parent,
   * and the server's for the default application.
   */
  public UserManager getUserManager()
  {
    if ( config != null && config.getUserManager() != null )
      return config.getUserManager();
    return parent == null ? server.getUserManager() : parent.getUserManager();
  }

  public boolean isSecure()
  {
    return secure;
  }

  ApplicationConfigReference getReference()
  {
    return reference;
  }

  /**
   * Whether the application's archive, its descriptor or a web module's (its archive or web.xml)
   * changed after it started, or its beans' deployment is out of date (the container's check at
   * start).
   */
  public boolean isUpdated()
    throws IOException
  {
    EnterpriseArchive archive = (EnterpriseArchive) config;
    List files = new ArrayList();
    if ( reference.getURL() != null )
      files.add( reference.getURL().getFile() );
    files.add( ConfigUtils.getURL( archive.getURL(), archive.getAssemblyDescriptorPath() ).getFile() );
    for ( Iterator i = archive.getWebApplications().iterator(); i.hasNext(); )
    {
      String path = ( (WebModule) i.next() ).getPath();
      files.add( ConfigUtils.getURL( archive.getURL(), path ).getFile() );
      files.add( ConfigUtils.getURL( archive.getURL(), path + "/WEB-INF/web.xml" ).getFile() );
    }
    for ( Iterator i = files.iterator(); i.hasNext(); )
      if ( new File( (String) i.next() ).lastModified() > started )
        return true;
    return ejbContainer.needsRestart( archive );
  }

  /**
   * When the application was started (milliseconds).
   */
  public long getStarted()
  {
    return started;
  }

  /**
   * True once the application has started; its message-driven beans wait for it.
   */
  public boolean isInitialized()
  {
    return initialized;
  }

  public boolean isDestroyed()
  {
    return destroyed;
  }

  /**
   * The permissions code of the application gets: all of them, or for a secure application only
   * those granted to it.
   */
  public ProtectionDomain getProtectionDomain( CodeSource source )
  {
    PermissionCollection permissions;

    if ( secure )
      permissions = new ApplicationPermissionCollection( this );
    else
    {
      permissions = new AllPermission().newPermissionCollection();
      permissions.add( new AllPermission() );
    }
    return new ProtectionDomain( source, permissions );
  }

  /**
   * The bridge application of the beans' event messaging, once one is deployed; null before.
   */
  public Object getDeployedJEMApplication()
  {
    return deployedJEMApplication;
  }

  public void setDeployedJEMApplication( Object application )
  {
    deployedJEMApplication = application;
  }

  /**
   * Makes the web modules' temporary folders go when the application is stopped, as a deployed
   * application's do.
   */
  public void setRemoveWebModuleTempDir()
  {
    removeWebModuleTempDir = true;
  }

  public boolean isRemoveWebModuleTempDir()
  {
    return removeWebModuleTempDir;
  }

  public void log( String message )
  {
    log( message, null );
  }

  /**
   * Writes to the log the configuration names, else to the server's log with the application's
   * name in front.
   */
  public void log( String message, Throwable throwable )
  {
    if ( logger != null )
      logger.log( new LogEvent( message, throwable ) );
    else
      server.log( getName() + ": " + message, throwable );
  }

  /**
   * Logs the message and prints it on the server's output too.
   */
  public void logAndPrint( String message )
  {
    log( message );
    ApplicationServer.getCoreOut().println( message );
  }

  /**
   * A stack trace as it is shown to a client: without the lines of the server's own classes.
   */
  public String serverEncode( String trace )
  {
    StringBuffer result = new StringBuffer();
    String[] lines = trace.split( "\n" );

    for ( int i = 0; i < lines.length; i++ )
    {
      String line = lines[i].trim();
      if ( !line.startsWith( "at com.dorbevel." ) && !line.startsWith( "at com.oracle.server." ) )
        result.append( lines[i] ).append( '\n' );
    }
    return result.toString();
  }

  /**
   * Stops the application.
   */
  public void destroy()
  {
    destroyed = true;
    initialized = false;
    ManagedObjects.unregisterApplication( this );

    if ( ejbContainer != null )
      ejbContainer.destroy();

    Object[] toDestroy;
    synchronized ( resources )
    {
      toDestroy = resources.toArray();
      resources.clear();
    }
    for ( int i = 0; i < toDestroy.length; i++ )
      destroyResource( toDestroy[i] );
    webConfigs.clear();
  }

  /**
   * Takes a data source's pool from the task manager and closes what the resource holds.
   */
  private void destroyResource( Object resource )
  {
    Logger destroyLog = new Logger()
    {
      public void log( LogEvent event )
      {
        Application.this.log( event.getMessage(), event.getThrowable() );
      }
    };
    if ( resource instanceof OrionPooledDataSource )
      server.getTaskManager().removeTask( (OrionPooledDataSource) resource );
    if ( resource instanceof LoggingDestroyable )
      ( (LoggingDestroyable) resource ).destroy( destroyLog );
  }

  // ---- The application as its J2EEApplication managed object sees it (JSR-77 state: 0 starting,
  // 1 running, 3 stopped). The users are those of its user manager.

  public int getstate()
  {
    return destroyed ? 3 : initialized ? 1 : 0;
  }

  public long getstartTime()
  {
    return started;
  }

  /**
   * A running application is started already; a stopped one starts again when it is deployed
   * again.
   */
  public void start()
  {
    if ( destroyed )
      throw new IllegalStateException( this + " is stopped; deploy it again to start it" );
  }

  public void startRecursive()
  {
    start();
  }

  public void stop()
  {
    destroy();
  }

  public String getdeploymentDescriptor()
  {
    return ( (EnterpriseArchive) config ).getdeploymentDescriptor();
  }

  public String getproprietaryDeploymentDescriptor()
  {
    return ( (EnterpriseArchive) config ).getproprietaryDeploymentDescriptor();
  }

  private User getUser( String username )
  {
    User user = getUserManager().getUser( username );
    if ( user == null )
      throw new IllegalArgumentException( "No user " + username + " in " + this );
    return user;
  }

  private Group getGroup( String groupname )
  {
    Group group = getUserManager().getGroup( groupname );
    if ( group == null )
      throw new IllegalArgumentException( "No group " + groupname + " in " + this );
    return group;
  }

  private void storeUsers()
  {
    try
    {
      getUserManager().store();
    }
    catch ( IOException e )
    {
      throw new IllegalStateException( "Error storing the users of " + this + ": " + e.getMessage() );
    }
  }

  /**
   * The groups of the user, as oracle.oc4j.admin.management.shared.Group values.
   */
  public Set getGroupsForUser( String username )
  {
    Set groups = new HashSet();
    for ( Iterator i = getUser( username ).getGroups().iterator(); i.hasNext(); )
      groups.add( new oracle.oc4j.admin.management.shared.Group( ( (Group) i.next() ).getName(), null ) );
    return groups;
  }

  /**
   * The user manager keeps no description.
   */
  public void addUser( String username, String password, String description )
  {
    try
    {
      getUserManager().createUser( username, password );
    }
    catch ( UserAlreadyExistsException e )
    {
      throw new IllegalArgumentException( "User " + username + " exists already in " + this );
    }
    storeUsers();
  }

  public void removeUser( String username )
  {
    getUserManager().remove( getUser( username ) );
    storeUsers();
  }

  public void addUserToGroup( String username, String groupname )
  {
    getUser( username ).addToGroup( getGroup( groupname ) );
    storeUsers();
  }

  public void removeUserFromGroup( String username, String groupname )
  {
    getUser( username ).removeFromGroup( getGroup( groupname ) );
    storeUsers();
  }

  /**
   * The principals file's user manager of the application.
   */
  private XMLUserManager getPrincipals()
  {
    if ( !( getUserManager() instanceof XMLUserManager ) )
      throw new IllegalStateException( "The users of " + this + " are kept in no principals file" );
    return (XMLUserManager) getUserManager();
  }

  /**
   * The users, as oracle.oc4j.admin.management.shared.User values.
   */
  public Set getUsers()
  {
    Set users = new HashSet();
    for ( Iterator i = getPrincipals().getUsers().iterator(); i.hasNext(); )
    {
      ApplicationServerUser user = (ApplicationServerUser) i.next();
      users.add( new oracle.oc4j.admin.management.shared.User( user.getName(), user.getDescription() ) );
    }
    return users;
  }

  /**
   * The groups, as oracle.oc4j.admin.management.shared.Group values.
   */
  public Set getGroups()
  {
    Set groups = new HashSet();
    for ( Iterator i = getPrincipals().getGroups().iterator(); i.hasNext(); )
    {
      XMLUserManager.XMLGroup group = (XMLUserManager.XMLGroup) i.next();
      groups.add( new oracle.oc4j.admin.management.shared.Group( group.getName(), group.getDescription() ) );
    }
    return groups;
  }

  public void addGroup( String groupname, String description )
  {
    if ( getPrincipals().createGroup( groupname, description ) == null )
      throw new IllegalArgumentException( "Group " + groupname + " exists already in " + this );
    storeUsers();
  }

  public void removeGroup( String groupname )
  {
    getPrincipals().remove( getGroup( groupname ) );
    storeUsers();
  }

  public void addPermissionToGroup( String permissionclass, String permissionname, String actions, String groupname )
  {
    try
    {
      ( (XMLUserManager.XMLGroup) getGroup( groupname ) ).addPermission( new PermissionDescriptor( permissionclass, permissionname, actions ) );
    }
    catch ( InstantiationException e )
    {
      throw new IllegalArgumentException( e.getMessage() );
    }
    storeUsers();
  }

  public void removePermissionFromGroup( String permissionclass, String permissionname, String actions, String groupname )
  {
    try
    {
      if ( !( (XMLUserManager.XMLGroup) getGroup( groupname ) ).removePermission( new PermissionDescriptor( permissionclass, permissionname, actions ) ) )
        throw new IllegalArgumentException( "Group " + groupname + " has no permission " + permissionclass + " " + permissionname );
    }
    catch ( InstantiationException e )
    {
      throw new IllegalArgumentException( e.getMessage() );
    }
    storeUsers();
  }

  /**
   * Adds a data source as a &lt;data-source&gt; of the data-sources file with the attributes the
   * keys of params stand for (DATA_SOURCE_KEYS) would, with the XA and EJB data sources of its
   * xaLocation and ejbLocation, while the application runs.
   */
  public void addDataSource( Map params )
  {
    String location = (String) params.get( "location" );
    List dataSourceConfigs;
    try
    {
      Element node = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement( "data-source" );
      for ( int i = 0; i < DATA_SOURCE_KEYS.length; i += 2 )
        if ( params.get( DATA_SOURCE_KEYS[i] ) != null )
          node.setAttribute( DATA_SOURCE_KEYS[i + 1], params.get( DATA_SOURCE_KEYS[i] ).toString() );
      XMLDataSourcesConfig file = new XMLDataSourcesConfig( new ArrayList() );
      file.parseDataSource( node );
      dataSourceConfigs = file.getDataSources();
    }
    catch ( ParserConfigurationException | InstantiationException e )
    {
      throw new IllegalArgumentException( "Invalid data source " + location + " for " + this + ": " + e.getMessage() );
    }

    Map started = new LinkedHashMap();
    synchronized ( addedDataSources )
    {
      if ( addedDataSources.containsKey( location ) )
        throw new IllegalArgumentException( "A data source was added at " + location + " in " + this + " already" );
      addedDataSources.put( location, started );
    }
    try
    {
      for ( Iterator i = dataSourceConfigs.iterator(); i.hasNext(); )
      {
        DataSourceConfig dataSourceConfig = (DataSourceConfig) i.next();
        started.put( dataSourceConfig, startDataSource( dataSourceConfig ) );
      }
      ManagedObjects.registerDataSource( this, (DataSourceConfig) dataSourceConfigs.get( 0 ) );
    }
    catch ( InstantiationException | RuntimeException e )
    {
      removeDataSource( location );
      throw new IllegalArgumentException( "Error adding data source " + location + " to " + this + ": " + e.getMessage() );
    }
  }

  /**
   * Removes a data source addDataSource added (by its location), with its XA, pooled and EJB ones.
   */
  public void removeDataSource( String location )
  {
    Map started;
    synchronized ( addedDataSources )
    {
      started = (Map) addedDataSources.remove( location );
    }
    if ( started == null )
      throw new IllegalArgumentException( "No data source was added at " + location + " in " + this );

    for ( Iterator i = started.entrySet().iterator(); i.hasNext(); )
    {
      Map.Entry entry = (Map.Entry) i.next();
      DataSourceConfig dataSourceConfig = (DataSourceConfig) entry.getKey();
      if ( dataSourceConfig.getLocation().equals( location ) )
        ManagedObjects.unregisterDataSource( this, dataSourceConfig );
      try
      {
        context.unbind( dataSourceConfig.getLocation() );
      }
      catch ( NamingException e )
      {
        log( "Error unbinding data source " + dataSourceConfig.getLocation(), e );
      }
      resources.remove( entry.getValue() );
      destroyResource( entry.getValue() );
    }
  }

  /**
   * Binds a javax.mail.Session of the properties at location, as a resource-ref gets a configured
   * mail session.
   */
  public void addMailSession( String location, Properties properties )
  {
    try
    {
      context.rebind( location, new ApplicationClientContext.MailSessionBinding( properties ) );
    }
    catch ( NamingException e )
    {
      throw new IllegalArgumentException( "Error binding a mail session at " + location + " in " + this + ": " + e.getMessage() );
    }
  }

  public void removeMailSession( String location )
  {
    try
    {
      context.unbind( location );
    }
    catch ( NamingException e )
    {
      throw new IllegalArgumentException( "Error unbinding the mail session at " + location + " in " + this + ": " + e.getMessage() );
    }
  }

  public String toString()
  {
    return "Application " + getName();
  }
}
