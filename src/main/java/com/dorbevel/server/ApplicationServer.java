package com.dorbevel.server;

import com.dorbevel.security.MemoryUserManager;
import com.dorbevel.security.SecuritySensitive;
import com.dorbevel.security.UserManager;
import com.dorbevel.security.UserManagerInfo;
import com.dorbevel.io.IOUtils;
import com.dorbevel.security.User;
import com.dorbevel.server.administration.DefaultApplicationServerAdministrator;
import com.dorbevel.server.administration.ManagedObjects;
import com.dorbevel.server.cluster.ClusterListener;
import com.dorbevel.server.deployment.EnterpriseArchive;
import com.dorbevel.server.http.HttpServer;
import com.dorbevel.server.http.HttpSite;
import com.dorbevel.server.jms.JMSServer;
import com.dorbevel.server.jmx.RemoteMBeanServer;
import com.dorbevel.server.rmi.RMIServer;
import com.dorbevel.server.rmi.RMIServerConfig;
import com.dorbevel.util.ByteString;
import com.dorbevel.util.ErrorHandler;
import com.dorbevel.util.AttributeContainer;
import com.dorbevel.util.LogEvent;
import com.dorbevel.util.Logger;
import com.dorbevel.util.SystemUtils;
import com.dorbevel.util.TaskManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import oracle.dms.console.DMSConsole;
import oracle.dms.console.NounFactoryIntf;
import oracle.dms.console.PhaseEventFactoryIntf;
import oracle.dms.console.StateFactoryIntf;
import oracle.oc4j.admin.jmx.server.Oc4jMBeanServerFactory;
import oracle.oc4j.admin.management.callbackinterfaces.J2EEServerCallBackIf;
import oracle.oc4j.admin.management.callbackinterfaces.JVMCallBackIf;

/**
 * The server: it reads server.xml, runs the thread pool and the task manager, holds the default
 * application and the applications server.xml lists, and stops them all when it is destroyed or
 * the JVM ends. launchCommandline starts it from the command line.
 */
public class ApplicationServer
  implements AttributeContainer, J2EEServerCallBackIf, JVMCallBackIf
{
  public static final boolean DEBUG = SystemUtils.getSystemBoolean( "server.debug", false );

  /**
   * Whether the server feeds the monitoring metrics.
   */
  public static final boolean DMS_GATE = SystemUtils.getSystemBoolean( "dms.gate", true );

  /**
   * Debugging of the generated wrapper code: compiled with -g, sources and class files kept.
   */
  public static final boolean WRAPPER_DEBUG = SystemUtils.getSystemBoolean( "wrapper.debug", false );

  static final int SHUTDOWN_TIMEOUT = 30000;

  /**
   * Whether generated bean code puts the descriptor's timeouts on its queries and updates.
   */
  public static final boolean QUERY_TIMEOUT = SystemUtils.getSystemBoolean( "QueryTimeout", true );
  public static final boolean EXECUTE_TIMEOUT = SystemUtils.getSystemBoolean( "ExecuteTimeout", true );

  /**
   * The server's own packages, which application code may not load from a restricted class
   * loader.
   */
  public static final ByteString[] RESTRICTED_ORION_PACKAGES = { new ByteString( "com/dorbevel/" ), new ByteString( "com/oracle/server/" ) };

  /**
   * The user that calls made during setEntityContext and setSessionContext run as: it is in no
   * role.
   */
  public static User NO_PERMISSIONS_USER;

  /**
   * In milliseconds; 0 takes the transaction manager's default.
   */
  public long transactionTimeout;

  public RMIServer rmiServer;
  private List extensionProviders = new ArrayList();
  private AttributeContainer extensionConfig;
  private boolean launchRMI;
  private HttpServer httpServer;
  private JMSServer jmsServer;
  private ApplicationServerTransactionManager transactionManager;
  private Map clusterListeners = new HashMap();
  private int securityLayers;
  private Object deploymentArea = new Object();
  private boolean inDeployment;
  private PrintWriter errorWriter = new PrintWriter( System.err, true );
  private List previousErrStreams = new ArrayList();

  private static final String BUILD_NUMBER = "1";

  public static ApplicationServer instance;
  public static DMSConsole dmsConsole;
  protected static boolean embeddedMode;

  private ApplicationServerConfig config;
  private int shutdownTimeoutMillis;
  private ApplicationServerThreadPool threadPool;
  private TaskManager taskManager;
  private ApplicationServerThread taskThread;
  private Map attributes = new HashMap();
  private Map applications = Collections.synchronizedMap( new LinkedHashMap() );
  private Application defaultApplication;
  private UserManager userManager;
  private Thread shutdownHook;

  /**
   * Whether the server named ApplicationInitialContextFactory as the JVM's initial context
   * factory (it takes the name away again when it stops).
   */
  private boolean initialContextFactorySet;

  private volatile boolean alive;
  private volatile boolean initialized;
  private boolean secure;
  private int verbosity;
  private long started;

  public ApplicationServer( boolean launchRMI, int shutdownTimeoutMillis, ApplicationServerConfig initialConfig )
    throws InstantiationException
  {
    if ( initialConfig == null )
      throw new InstantiationException( "No server configuration" );

    this.config = initialConfig;
    this.shutdownTimeoutMillis = shutdownTimeoutMillis;
    this.launchRMI = launchRMI;

    threadPool = new ApplicationServerThreadPool( SystemUtils.getSystemInteger( "threadpool.min", 20 ), SystemUtils.getSystemInteger( "threadpool.max", 200 ) );
    attributes.put( "threadpool", threadPool );
    taskManager = new TaskManager( 1000 );
    transactionManager = new ApplicationServerTransactionManager( this );

    instance = this;
  }

  /**
   * Starts the threads and the applications. The task manager's thread is not a daemon, so the
   * server keeps the JVM running until it is destroyed.
   */
  void start( boolean secure, int verbosity, boolean monitorEvents )
    throws InstantiationException
  {
    this.secure = secure;
    this.verbosity = verbosity;
    started = System.currentTimeMillis();
    alive = true;

    // Code running in the server gets its application's context from new InitialContext().
    if ( System.getProperty( javax.naming.Context.INITIAL_CONTEXT_FACTORY ) == null )
    {
      System.setProperty( javax.naming.Context.INITIAL_CONTEXT_FACTORY, ApplicationInitialContextFactory.class.getName() );
      initialContextFactorySet = true;
    }

    taskThread = new ApplicationServerThread( null, taskManager, "Task manager" );
    taskThread.start();

    if ( monitorEvents )
    {
      ApplicationServerThread checker = new ApplicationServerThread( null, new EventThreadChecker( this, taskManager ), "Resource Thread Checker" );
      checker.setDaemon( true );
      checker.start();
    }

    XMLApplicationServerConfig xmlConfig = (XMLApplicationServerConfig) config;
    initUserManager( xmlConfig );
    initTransactionManager();

    loadServerExtensionProviders( xmlConfig );
    for ( Iterator i = extensionProviders.iterator(); i.hasNext(); )
      ( (AbstractServerExtensionProvider) i.next() ).preInitApplicationServer( extensionConfig, this );

    if ( launchRMI )
      startRMIServer( xmlConfig );

    defaultApplication = new Application( this, null, secure, null, new ApplicationConfigReference( xmlConfig.getGlobalApplicationURL(), xmlConfig.getGlobalApplicationName(), null, true, null, null ) );
    applications.put( defaultApplication.getName(), defaultApplication );

    startJMSServer( xmlConfig );
    xmlConfig.setDefaultApplicationConfig( defaultApplication.getConfig() );
    transactionManager.setCommitCoOrdinator();

    for ( Iterator i = xmlConfig.getApplications().iterator(); i.hasNext(); )
    {
      ApplicationConfigReference reference = (ApplicationConfigReference) i.next();

      if ( !reference.isAutoStart() )
        continue;

      Application parent = reference.getParent() == null ? defaultApplication : (Application) applications.get( reference.getParent() );
      if ( parent == null )
        throw new InstantiationException( "Parent application '" + reference.getParent() + "' of '" + reference.getName() + "' not found" );

      applications.put( reference.getName(), new Application( this, parent, secure, null, reference ) );
      log( "Application " + reference.getName() + " started" );
    }

    if ( !xmlConfig.getWebSiteConfigs().isEmpty() )
    {
      httpServer = new HttpServer( this, xmlConfig );
      httpServer.start();
    }

    shutdownHook = new Thread( new Runnable()
    {
      public void run()
      {
        destroy( "JVM shutdown" );
      }
    }, "Shutdown" );
    Runtime.getRuntime().addShutdownHook( shutdownHook );

    ManagedObjects.registerServer( this );
    try
    {
      defaultApplication.getContext().rebind( "java:comp/ServerAdministrator", new DefaultApplicationServerAdministrator( this ) );
      // JMX clients over RMI: the managed objects' MBean server
      defaultApplication.getContext().rebind( "java:comp/MBeanServer", RemoteMBeanServer.of( Oc4jMBeanServerFactory.getMBeanServer() ) );
    }
    catch ( javax.naming.NamingException e )
    {
      throw new InstantiationException( "Error binding the server administrator: " + e.getMessage() );
    }
    if ( OC4JServer.getOPMNEnabled() )
      new OC4JMonitorThread( this, null ).start();

    initialized = true;

    for ( Iterator i = extensionProviders.iterator(); i.hasNext(); )
      ( (AbstractServerExtensionProvider) i.next() ).postInitApplicationServer( extensionConfig, this );
    log( "Server started" );
    if ( verbosity > 0 )
      getCoreOut().println( "Server started (" + xmlConfig.getName() + ")" );
  }

  /**
   * The users and groups of the principals file server.xml names; without one, users created at
   * run time only. The user manager also resolves the "->user" passwords of SecuritySensitive.
   */
  private void initUserManager( XMLApplicationServerConfig xmlConfig )
    throws InstantiationException
  {
    UserManagerInfo info = xmlConfig.getUserManagerInfo();

    if ( info == null )
      userManager = new MemoryUserManager();
    else
    {
      URL url = xmlConfig.getURL( info.getProperty( "path" ) );
      try
      {
        userManager = new XMLUserManager( url );
      }
      catch ( IOException e )
      {
        throw new InstantiationException( "Error reading " + url + ": " + e.getMessage() );
      }
    }

    SecuritySensitive.setGlobal( userManager );
  }

  /**
   * The transaction manager's branch qualifiers begin with the server's cluster id (8 bytes, high
   * byte first); the task manager rolls back the transactions past their timeout every second.
   */
  private void initTransactionManager()
  {
    long id = getClusterID();
    byte[] idBytes = new byte[8];
    for ( int i = 0; i < 8; i++ )
      idBytes[i] = (byte) ( id >> ( 56 - 8 * i ) );
    transactionManager.serverIDBytes = idBytes;

    taskManager.addTask( new Runnable()
    {
      public void run()
      {
        transactionManager.timeoutTransactions( true );
      }
    }, 1000, "Transaction timeouts" );
  }

  public static ApplicationServer launchCommandline( String[] args )
    throws MalformedURLException, InstantiationException
  {
    String configPath = "config" + File.separator + "server.xml";
    boolean secure = false;
    int verbosity = 2;
    boolean monitorEvents = false;

    for ( int i = 0; i < args.length; i++ )
    {
      if ( args[i].equals( "-config" ) && i + 1 < args.length )
        configPath = args[++i];
      else if ( args[i].equals( "-verbosity" ) && i + 1 < args.length )
      {
        try
        {
          verbosity = Integer.parseInt( args[++i] );
        }
        catch ( NumberFormatException e )
        {
          System.out.println( "Invalid verbosity: " + args[i] );
          return null;
        }
      }
      else if ( args[i].equals( "-monitorResourceThreads" ) )
        monitorEvents = true;
      else if ( args[i].equals( "-secure" ) )
        secure = true;
      else
      {
        System.out.println( "Unknown argument: " + args[i] );
        System.out.println( usage() );
        return null;
      }
    }

    getConfigURL( configPath );

    ApplicationServerLauncher launcher = new ApplicationServerLauncher( configPath, secure, verbosity, monitorEvents, null, null );
    launcher.run();

    try
    {
      ApplicationServer server = launcher.waitFor();
      if ( server == null )
        throw new InstantiationException( launcher.getFailureReason() );

      return server;
    }
    catch ( InterruptedException e )
    {
      throw new InstantiationException( "Interrupted while starting" );
    }
  }

  static URL getConfigURL( String path )
    throws MalformedURLException
  {
    return new File( path ).getAbsoluteFile().toURI().toURL();
  }

  public static String getBuildNumber()
  {
    return BUILD_NUMBER;
  }

  public static StringBuffer usage()
  {
    StringBuffer usage = new StringBuffer();
    usage.append( "Switches:\n" );
    usage.append( "-config <path> - the server.xml to use (default config/server.xml).\n" );
    usage.append( "-verbosity <level> - how much the server prints, 0 for nothing (default 2).\n" );
    usage.append( "-monitorResourceThreads - watch for resource threads that seem stuck.\n" );
    usage.append( "-secure - run the applications as secure.\n" );

    return usage;
  }

  public static void initConsole()
    throws Exception
  {
    dmsConsole = DMSConsole.getDMSConsole();
  }

  public static NounFactoryIntf nounFactory()
  {
    return DMSConsole.getDMSConsole().getNounFactory();
  }

  public static StateFactoryIntf stateFactory()
  {
    return DMSConsole.getDMSConsole().getStateFactory();
  }

  public static PhaseEventFactoryIntf phaseEventFactory()
  {
    return DMSConsole.getDMSConsole().getPhaseEventFactory();
  }

  public static java.io.PrintStream getCoreOut()
  {
    return System.out;
  }

  public ApplicationServerConfig getConfig()
  {
    return config;
  }

  public ApplicationServerThreadPool getThreadPool()
  {
    return threadPool;
  }

  public UserManager getUserManager()
  {
    return userManager;
  }

  public TaskManager getTaskManager()
  {
    return taskManager;
  }

  public Map getAttributes()
  {
    return attributes;
  }

  public Application getDefaultApplication()
  {
    return defaultApplication;
  }

  /**
   * Set by the default application as it starts, so that what it binds while starting goes to the
   * default naming domain (the one remote clients of the default application log in to).
   */
  void setDefaultApplication( Application application )
  {
    defaultApplication = application;
  }

  public Collection getApplications()
  {
    synchronized ( applications )
    {
      return new ArrayList( applications.values() );
    }
  }

  public boolean isAlive()
  {
    return alive;
  }

  public boolean isInitialized()
  {
    return initialized;
  }

  public boolean isSecure()
  {
    return secure;
  }

  public int getVerbosityLevel()
  {
    return verbosity;
  }

  /**
   * When the server was started (milliseconds).
   */
  public long getStarted()
  {
    return started;
  }

  public static boolean isServerEnvironment()
  {
    return instance != null;
  }

  /**
   * The serialVersionUID that generated classes declare: derived from the class name alone, so it
   * stays the same across regenerations of the same class.
   */
  public static long computeSerialVersionUID( String className )
  {
    long hash = 1125899906842597L;

    for ( int i = 0; i < className.length(); i++ )
      hash = 31 * hash + className.charAt( i );

    return hash;
  }

  public static Object readSimpleObject( ObjectInputStream in )
    throws IOException, ClassNotFoundException
  {
    return in.readObject();
  }

  /**
   * Unpacks an archive (an EAR) next to itself, into a folder of the archive's name without its
   * extension, and returns that folder's URL; a folder is returned as it is. The folder is unpacked
   * again when the archive is newer than it, or when always is set.
   */
  public static URL autoUnpack( URL archive, boolean always, ErrorHandler errorHandler )
    throws IOException
  {
    File file = new File( archive.getFile() );

    if ( file.isDirectory() )
      return archive;

    String name = file.getName();
    int dot = name.lastIndexOf( '.' );
    File directory = new File( file.getParentFile(), dot > 0 ? name.substring( 0, dot ) : name + ".unpacked" );

    if ( always || !directory.exists() || directory.lastModified() < file.lastModified() )
    {
      ZipFile zip = new ZipFile( file );
      try
      {
        for ( Enumeration entries = zip.entries(); entries.hasMoreElements(); )
        {
          ZipEntry entry = (ZipEntry) entries.nextElement();
          File target = new File( directory, entry.getName() );

          String targetPath = target.getCanonicalPath();
          String directoryPath = directory.getCanonicalPath();
          if ( !targetPath.equals( directoryPath ) && !targetPath.startsWith( directoryPath + File.separator ) )
            throw new IOException( "Entry outside the archive's folder: " + entry.getName() );

          if ( entry.isDirectory() )
            target.mkdirs();
          else
          {
            IOUtils.makePath( target );
            InputStream in = zip.getInputStream( entry );
            OutputStream out = new FileOutputStream( target );
            try
            {
              IOUtils.pipe( in, out );
            }
            finally
            {
              in.close();
              out.close();
            }
          }
        }
      }
      finally
      {
        zip.close();
      }
    }

    return directory.toURI().toURL();
  }

  public ApplicationServerTransactionManager getTransactionManager()
  {
    return transactionManager;
  }

  public RMIServer getRMIServer()
  {
    return rmiServer;
  }

  public HttpServer getHttpServer()
  {
    return httpServer;
  }

  public JMSServer getJMSServer()
  {
    return jmsServer;
  }

  public PrintWriter getErrorWriter()
  {
    return errorWriter;
  }

  public long getClusterID()
  {
    return OC4JServer.getNodeId();
  }

  /**
   * Whether stateful session beans may be passivated to disk when their container is full.
   */
  public boolean getSFSBEnablePassivation()
  {
    return SystemUtils.getSystemBoolean( "sfsb.passivation", true );
  }

  /**
   * The listener of the cluster on that multicast group and port, started on first use.
   */
  public synchronized ClusterListener getClusterListener( InetAddress address, int port, long id )
    throws InstantiationException
  {
    String key = address.getHostAddress() + ":" + port;
    ClusterListener listener = (ClusterListener) clusterListeners.get( key );

    if ( listener == null )
    {
      try
      {
        listener = new ClusterListener( this, address, port, id );
      }
      catch ( Exception e )
      {
        throw new InstantiationException( "Error joining the cluster at " + key + ": " + e.getMessage() );
      }
      clusterListeners.put( key, listener );
      new ApplicationServerThread( null, listener, "ClusterListener" ).start();
    }

    return listener;
  }

  /**
   * The application of that name, or null when there is none.
   */
  public Application getApplication( String name, ErrorHandler errorHandler )
    throws InstantiationException
  {
    return (Application) applications.get( name );
  }

  /**
   * The applications by name.
   */
  public Map getApplications( ErrorHandler errorHandler )
  {
    synchronized ( applications )
    {
      return new LinkedHashMap( applications );
    }
  }

  public Collection getApplicationNames()
  {
    synchronized ( applications )
    {
      return new ArrayList( applications.keySet() );
    }
  }

  /**
   * Makes a deployed application one of the server's.
   */
  public void addApplication( EnterpriseArchive archive, Application application, ErrorHandler errorHandler )
  {
    applications.put( application.getName(), application );
  }

  /**
   * Stops an application and forgets it, server.xml too.
   */
  public void uninstall( Application application )
  {
    applications.remove( application.getName() );
    config.removeApplicationConfigReference( application.getName() );
    try
    {
      config.store();
    }
    catch ( IOException | InstantiationException e )
    {
      log( "Error storing the configuration without application " + application.getName(), e );
    }
    application.destroy();
  }

  /**
   * Deployments run one at a time; enterDeploymentArea waits for the one in progress to end. An
   * interrupt does not end the wait (the caller leaves the area in any case); the thread keeps it.
   */
  public void enterDeploymentArea()
  {
    boolean interrupted = false;
    synchronized ( deploymentArea )
    {
      while ( inDeployment )
      {
        try
        {
          deploymentArea.wait();
        }
        catch ( InterruptedException e )
        {
          interrupted = true;
        }
      }
      inDeployment = true;
    }
    if ( interrupted )
      Thread.currentThread().interrupt();
  }

  public void exitDeploymentArea()
  {
    synchronized ( deploymentArea )
    {
      inDeployment = false;
      deploymentArea.notifyAll();
    }
  }

  /**
   * Counts the compilations of application code in progress, during which the server's streams
   * and permissions are shielded from that code.
   */
  public synchronized void addSecurityLayer()
  {
    securityLayers++;
  }

  public synchronized void removeSecurityLayer()
  {
    securityLayers--;
  }

  /**
   * Sends System.out and System.err to the stream while code runs that prints (a compiler), and
   * returns the stream to give back to popSystemStream.
   */
  public synchronized PrintStream pushSystemStream( PrintStream stream )
  {
    PrintStream previous = System.out;
    previousErrStreams.add( System.err );
    System.setOut( stream );
    System.setErr( stream );
    return previous;
  }

  public synchronized void popSystemStream( PrintStream previous )
  {
    System.setOut( previous );
    System.setErr( previousErrStreams.isEmpty() ? previous : (PrintStream) previousErrStreams.remove( previousErrStreams.size() - 1 ) );
  }

  /**
   * Listens for RMI on the host and port of the rmi.xml server.xml names (port.rmi overrides the
   * port); without one the server has no RMI server.
   */
  private void startRMIServer( XMLApplicationServerConfig xmlConfig )
    throws InstantiationException
  {
    RMIServerConfig rmiConfig = xmlConfig.getRMIServerConfig();

    if ( rmiConfig == null )
      return;

    try
    {
      rmiServer = new RMIServer( this, rmiConfig );
    }
    catch ( IOException e )
    {
      throw new InstantiationException( "Error starting the RMI server on port " + rmiConfig.getPort() + ": " + e.getMessage() );
    }
    log( "RMI server listening on port " + rmiServer.port );
  }

  /**
   * Listens for JMS clients on the host and port of the jms.xml server.xml names (port.jms
   * overrides the port under OPMN) and binds its connection factories and destinations in the
   * default application's context; without one the server has no JMS server.
   */
  private void startJMSServer( XMLApplicationServerConfig xmlConfig )
    throws InstantiationException
  {
    com.dorbevel.server.jms.XMLJMSServerConfig jmsConfig = xmlConfig.getJMSServerConfig();

    if ( jmsConfig == null )
      return;

    jmsServer = new JMSServer( jmsConfig, getUserManager() );
    try
    {
      jmsServer.bind( defaultApplication.getContext() );
    }
    catch ( javax.naming.NamingException e )
    {
      jmsServer.close();
      jmsServer = null;
      throw new InstantiationException( "Error binding the JMS factories and destinations: " + e.getMessage() );
    }
    log( "JMS server listening on port " + jmsServer.getSocket().getLocalPort() );
  }

  // ---- The server as its J2EEServer and JVM managed objects see it (JSR-77 state: 0 starting,
  // 1 running, 3 stopped).

  public int getstate()
  {
    return initialized ? 1 : alive ? 0 : 3;
  }

  public long getstartTime()
  {
    return getStarted();
  }

  /**
   * A running server is started already; a stopped one is not started again (a new one is
   * launched).
   */
  public void start()
  {
    if ( !alive )
      throw new IllegalStateException( "The server is stopped; launch a new one" );
  }

  public void startRecursive()
  {
    start();
  }

  public void stop()
  {
    destroy( "Stopped through JMX" );
  }

  public int getRMIPort()
  {
    return rmiServer == null ? -1 : rmiServer.port;
  }

  /**
   * Deploys again each application but the default one that was updated since it started
   * (Application.isUpdated): it stops and starts anew from its archive, and the web sites serve
   * its web modules anew.
   */
  public void forceCheckForUpdates()
  {
    for ( Iterator i = getApplications().iterator(); i.hasNext(); )
    {
      Application application = (Application) i.next();
      ApplicationConfigReference reference = application.getReference();
      enterDeploymentArea();
      try
      {
        if ( application == defaultApplication || application.isDestroyed() || !application.isUpdated() )
          continue;
        application.destroy();
        applications.remove( reference.getName() );
        reference.setConfig( null );
        Application updated = new Application( this, application.getParent(), secure, null, reference );
        if ( application.isRemoveWebModuleTempDir() )
          updated.setRemoveWebModuleTempDir();
        applications.put( reference.getName(), updated );
        log( "Application " + reference.getName() + " deployed again" );
      }
      catch ( IOException | InstantiationException e )
      {
        log( "Error deploying application " + reference.getName() + " again", e );
        throw new IllegalStateException( "Error deploying application " + reference.getName() + " again: " + e.getMessage() );
      }
      finally
      {
        exitDeploymentArea();
      }
    }

    if ( httpServer != null )
      for ( Iterator i = httpServer.getSites().iterator(); i.hasNext(); )
      {
        HttpSite site = (HttpSite) i.next();
        site.setConfig( site.getConfig() );
      }
  }

  /**
   * Makes the server extensions that internal-settings.xml (next to server.xml) names, when there
   * is such a file, and gives their settings to the server's configuration as "SEPS".
   */
  private void loadServerExtensionProviders( final XMLApplicationServerConfig xmlConfig )
    throws InstantiationException
  {
    URL url = xmlConfig.getURL( "internal-settings.xml" );

    extensionConfig = new AttributeContainer()
    {
      public Map getAttributes()
      {
        return xmlConfig.getAttributes();
      }
    };

    if ( !new File( url.getFile() ).exists() )
      return;

    com.dorbevel.server.deployment.InternalSettingsDescriptor settings = new com.dorbevel.server.deployment.InternalSettingsDescriptor();
    try
    {
      settings.init( url );
    }
    catch ( IOException e )
    {
      throw new InstantiationException( "Error reading " + url + ": " + e.getMessage() );
    }
    xmlConfig.getAttributes().put( "SEPS", settings.getAttributes() );

    for ( Iterator i = settings.getServerExtensionProviders().iterator(); i.hasNext(); )
    {
      String className = (String) i.next();
      try
      {
        extensionProviders.add( (AbstractServerExtensionProvider) Class.forName( className ).getDeclaredConstructor().newInstance() );
      }
      catch ( ReflectiveOperationException | ClassCastException e )
      {
        throw new InstantiationException( "Cannot make the server extension provider " + className + ": " + e );
      }
    }
  }

  public void log( String message )
  {
    log( message, null );
  }

  /**
   * Writes to the log of server.xml, or to standard output when it names none.
   */
  public void log( String message, Throwable throwable )
  {
    Logger logger = config.getLogger();

    if ( logger != null )
      logger.log( new LogEvent( message, throwable ) );
    else
    {
      getCoreOut().println( message );
      if ( throwable != null )
        throwable.printStackTrace( getCoreOut() );
    }
  }

  /**
   * Stops the applications and the server's threads; the JVM may then end. A second call does
   * nothing.
   */
  public void destroy( String reason )
  {
    synchronized ( this )
    {
      if ( !alive && !initialized )
        return;
      alive = false;
      initialized = false;
    }

    log( "Server shutting down: " + reason );
    transactionManager.timeoutTransactions( false );
    for ( Iterator i = getApplications().iterator(); i.hasNext(); )
      ( (Application) i.next() ).destroy();
    applications.clear();

    if ( taskThread != null )
    {
      taskThread.interrupt();
      try
      {
        taskThread.join( shutdownTimeoutMillis );
      }
      catch ( InterruptedException e )
      {
      }
    }

    if ( shutdownHook != null && Thread.currentThread() != shutdownHook )
    {
      try
      {
        Runtime.getRuntime().removeShutdownHook( shutdownHook );
      }
      catch ( IllegalStateException e )
      {
        // the JVM is ending already
      }
    }

    if ( rmiServer != null )
      rmiServer.destroy();

    if ( httpServer != null )
      httpServer.destroy();

    if ( jmsServer != null )
      jmsServer.close();

    ManagedObjects.unregisterServer();

    synchronized ( this )
    {
      for ( Iterator i = clusterListeners.values().iterator(); i.hasNext(); )
        ( (ClusterListener) i.next() ).destroy();
      clusterListeners.clear();
    }

    for ( Iterator i = extensionProviders.iterator(); i.hasNext(); )
      ( (AbstractServerExtensionProvider) i.next() ).postDestroyApplicationServer( extensionConfig, this );

    if ( instance == this )
      instance = null;

    if ( initialContextFactorySet )
      System.clearProperty( javax.naming.Context.INITIAL_CONTEXT_FACTORY );

    if ( verbosity > 0 )
      getCoreOut().println( "Server stopped: " + reason );
  }
}
