# Builds blob-overlay/com/dorbevel/server/Application.java from the tree's Application plus the
# members that only the whole server (the blob) can compile: reading the configuration from the
# reference's URL, the naming context, the class loader, the data sources, the connectors and the
# EJB container. Re-run after the tree file changes: python3 blob-overlay/Application.additions.py
tree='001_com/src/main/java/com/dorbevel/server/Application.java'
out='blob-overlay/com/dorbevel/server/Application.java'
p=open(tree).read()

def replace(old, new):
  global p
  if old not in p:
    raise SystemExit('Application.additions.py: not found in the tree file: ' + old[:60])
  p=p.replace(old,new,1)

replace('import com.dorbevel.security.UserManager;\n','''import com.dorbevel.naming.ContextClassLoader;
import com.dorbevel.naming.ContextUtils;
import com.dorbevel.security.UserManager;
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
''')
replace('import com.dorbevel.util.LogEvent;\nimport com.dorbevel.util.Logger;\n','''import com.dorbevel.util.LogEvent;
import com.dorbevel.util.Logger;
import com.dorbevel.util.LoggingDestroyable;
import com.dorbevel.util.ObjectUtils;
import com.dorbevel.xml.XMLUtils;
''')
replace('import java.security.AllPermission;\n','''import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.security.AllPermission;
''')
replace('import java.security.ProtectionDomain;\n','''import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.sql.DataSource;
import javax.sql.XADataSource;

import org.xml.sax.SAXException;
''')

replace('''  Logger logger;
''','''  Logger logger;

  private ApplicationContext context;
  private ClassLoader libraryClassLoader;
  private EJBContainer ejbContainer;
  private Map webConfigs = new HashMap();
  private List resources = new ArrayList();
  private Map databaseSchemas = new HashMap();
''')

# The constructor: the configuration is the deployment's, or read from the reference's URL; then
# the context, the data sources, the EJB container with the libraries, the connectors and the
# beans. A failure stops what was started.
start=p.index('  public Application( ApplicationServer server')
end=p.index('  /**\n   * The monitoring noun')
p=p[:start]+'''  public Application( ApplicationServer server, Application parent, boolean secure, ErrorHandler errorHandler, ApplicationConfigReference reference )
    throws InstantiationException
  {
    this.server = server;
    this.parent = parent;
    this.secure = secure;
    this.errorHandler = errorHandler;
    this.reference = reference;
    started = System.currentTimeMillis();

    config = reference.getConfig() != null ? reference.getConfig() : readConfig();
    EnterpriseArchive archive = (EnterpriseArchive) config;
    logger = archive.getLogger();
    context = ApplicationContext.createApplicationContext( this );
    libraryClassLoader = parent == null ? Application.class.getClassLoader() : parent.getEJBContainer().getBeansClassLoader();

    try
    {
      initDataSources();
      ejbContainer = new EJBContainer( this, parent == null ? null : parent.getEJBContainer() );
      ejbContainer.initLibraries( archive );
      initConnectors( loadConnectors( archive, null, null ) );
      ejbContainer.setConfig( archive, null );
    }
    catch ( InstantiationException e )
    {
      destroy();
      throw e;
    }
    initialized = true;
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

'''+p[end:]

replace('''  public ApplicationServer getServer()''','''  /**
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
    }
  }

  /**
   * Creates the data sources of the application's data-sources file and binds each at its
   * location, in file order, so a data source built on another (source-location, xa-location)
   * finds it bound.
   */
  private void initDataSources()
    throws InstantiationException
  {
    for ( Iterator i = config.getDataSourceConfigs().iterator(); i.hasNext(); )
    {
      DataSourceConfig dataSourceConfig = (DataSourceConfig) i.next();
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
    }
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

  public ApplicationServer getServer()''')

# The class loader of the application's own code is its bean loader; its environment is its context.
replace('''  public ClassLoader getClassLoader()
  {
    return parent == null ? Application.class.getClassLoader() : parent.getClassLoader();
  }''','''  public ClassLoader getClassLoader()
  {
    return ejbContainer == null ? libraryClassLoader : ejbContainer.getBeansClassLoader();
  }''')
replace('''  public Context getEnvironmentContext()
  {
    return null;
  }''','''  public Context getEnvironmentContext()
  {
    return context;
  }''')

# destroy: the beans, the connection managers and the data sources go too.
replace('''  public void destroy()
  {
    destroyed = true;
    initialized = false;
  }''','''  public void destroy()
  {
    destroyed = true;
    initialized = false;

    if ( ejbContainer != null )
      ejbContainer.destroy();

    Logger destroyLog = new Logger()
    {
      public void log( LogEvent event )
      {
        Application.this.log( event.getMessage(), event.getThrowable() );
      }
    };
    for ( Iterator i = resources.iterator(); i.hasNext(); )
    {
      Object resource = i.next();
      if ( resource instanceof LoggingDestroyable )
        ( (LoggingDestroyable) resource ).destroy( destroyLog );
    }
    resources.clear();
    webConfigs.clear();
  }''')

open(out,'w').write(p)
