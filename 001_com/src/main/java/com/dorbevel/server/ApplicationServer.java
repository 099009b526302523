package com.dorbevel.server;

import com.dorbevel.security.MemoryUserManager;
import com.dorbevel.security.SecuritySensitive;
import com.dorbevel.security.UserManager;
import com.dorbevel.security.UserManagerInfo;
import com.dorbevel.util.AttributeContainer;
import com.dorbevel.util.LogEvent;
import com.dorbevel.util.Logger;
import com.dorbevel.util.SystemUtils;
import com.dorbevel.util.TaskManager;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.dms.console.DMSConsole;
import oracle.dms.console.NounFactoryIntf;
import oracle.dms.console.PhaseEventFactoryIntf;
import oracle.dms.console.StateFactoryIntf;

/**
 * The server: it reads server.xml, runs the thread pool and the task manager, holds the default
 * application and the applications server.xml lists, and stops them all when it is destroyed or
 * the JVM ends. launchCommandline starts it from the command line.
 */
public class ApplicationServer
  implements AttributeContainer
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

    threadPool = new ApplicationServerThreadPool( SystemUtils.getSystemInteger( "threadpool.min", 20 ), SystemUtils.getSystemInteger( "threadpool.max", 200 ) );
    attributes.put( "threadpool", threadPool );
    taskManager = new TaskManager( 1000 );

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

    defaultApplication = new Application( this, null, secure, null, new ApplicationConfigReference( xmlConfig.getGlobalApplicationURL(), xmlConfig.getGlobalApplicationName(), null, true, null, null ) );
    applications.put( defaultApplication.getName(), defaultApplication );
    xmlConfig.setDefaultApplicationConfig( defaultApplication.getConfig() );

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

    shutdownHook = new Thread( new Runnable()
    {
      public void run()
      {
        destroy( "JVM shutdown" );
      }
    }, "Shutdown" );
    Runtime.getRuntime().addShutdownHook( shutdownHook );

    initialized = true;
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

    if ( instance == this )
      instance = null;

    if ( verbosity > 0 )
      getCoreOut().println( "Server stopped: " + reason );
  }
}
