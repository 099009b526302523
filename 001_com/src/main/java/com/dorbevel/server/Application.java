package com.dorbevel.server;

import com.dorbevel.security.UserManager;
import com.dorbevel.util.ErrorHandler;
import com.dorbevel.util.LogEvent;
import com.dorbevel.util.Logger;
import com.dorbevel.util.SystemUtils;

import java.security.AllPermission;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.ProtectionDomain;

import javax.naming.Context;

import oracle.dms.instrument.Noun;
import oracle.dms.instrument.NounIntf;

/**
 * An application of the server: the default (global) application, or one named in server.xml or
 * deployed later, which inherits from its parent. Its configuration is the one a deployment has
 * read already (the reference's); the running server reads it from the reference's URL and starts
 * the application's data sources, connectors and beans (the blob version of this class). Code
 * running in the application itself, outside its modules, has the application as its context
 * container.
 */
public class Application
  implements ContextContainer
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

  public Application( ApplicationServer server, Application parent, boolean secure, ErrorHandler errorHandler, ApplicationConfigReference reference )
  {
    this.server = server;
    this.parent = parent;
    this.secure = secure;
    this.errorHandler = errorHandler;
    this.reference = reference;
    started = System.currentTimeMillis();

    config = reference.getConfig();
    if ( config instanceof XMLServerConfig )
      logger = ( (XMLServerConfig) config ).getLogger();
    initialized = true;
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
    return parent == null ? Application.class.getClassLoader() : parent.getClassLoader();
  }

  /**
   * The application's naming context, once the server has made one.
   */
  public Context getEnvironmentContext()
  {
    return null;
  }

  public ApplicationConfig getConfig()
  {
    return config;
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
  }

  public String toString()
  {
    return "Application " + getName();
  }
}
