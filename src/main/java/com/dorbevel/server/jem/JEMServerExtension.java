package com.dorbevel.server.jem;

import com.dorbevel.security.User;
import com.dorbevel.server.ejb.MessageDrivenHome;
import com.dorbevel.server.ejb.deployment.XMLJEMServerConfig;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * The bridge between a message-driven bean jemBridgeBean and the event manager of the database
 * (JEM): it reaches the event manager of the JEM library (oracle.aurora.jem.JEMServerCommon), which
 * is used only when that library is on the class path, and runs its threads as the admin user.
 */
public class JEMServerExtension
{
  static final String JEM_SERVER_COMMON = "oracle.aurora.jem.JEMServerCommon";

  private MessageDrivenHome home;
  private User adminUser;
  private String dataSourceLocation;
  private String databusName;
  private Object common;
  private JEMServerInterface commonInterface;
  private boolean threadsLaunched;

  public JEMServerExtension( MessageDrivenHome home, User adminUser )
  {
    this.home = home;
    this.adminUser = adminUser;
    setConfig();
  }

  /**
   * Whether the class can be loaded (so whether the JEM library is there).
   */
  public static boolean isClass( String className )
  {
    try
    {
      Class.forName( className );
      return true;
    }
    catch ( Throwable t )
    {
      return false;
    }
  }

  /**
   * Takes the data source and databus of the ejb-jar's jem-server-extension.
   */
  public void setConfig()
  {
    XMLJEMServerConfig config = home.getEJBPackage().getXMLJEMServerConfig();
    if ( config != null )
    {
      dataSourceLocation = config.getDataSourceLocation();
      databusName = config.getDatabusName();
    }
  }

  public String getDataSourceLocation()
  {
    return dataSourceLocation;
  }

  public String getDatabusName()
  {
    return databusName;
  }

  public User getAdminUser()
  {
    return adminUser;
  }

  public String getEJBJARName()
  {
    return home.getEJBPackage().getName();
  }

  /**
   * The event manager of the JEM library, made on first use.
   */
  public synchronized JEMServerInterface getOrCreateJEMServerCommon( Object configuration )
    throws Exception
  {
    if ( commonInterface == null )
    {
      common = Class.forName( JEM_SERVER_COMMON ).getDeclaredConstructor().newInstance();
      commonInterface = new JEMServerInterface()
      {
        public Object createJEMHandle( String applicationName, String sid, String jemName, String ejbJarName,
                                       String ejbName, String ejbClassName, String primaryKeyClassName,
                                       String homeName, String remoteName, String beanKind, int flags )
          throws Exception
        {
          return invoke( "createJEMHandle", new Object[] { applicationName, sid, jemName, ejbJarName, ejbName, ejbClassName,
                                                           primaryKeyClassName, homeName, remoteName, beanKind, new Integer( flags ) } );
        }
      };
    }
    return commonInterface;
  }

  private Object invoke( String name, Object[] arguments )
    throws Exception
  {
    Method[] methods = common.getClass().getMethods();
    for ( int i = 0; i < methods.length; i++ )
      if ( methods[i].getName().equals( name ) && methods[i].getParameterTypes().length == arguments.length )
        try
        {
          return methods[i].invoke( common, arguments );
        }
        catch ( InvocationTargetException e )
        {
          throw e.getTargetException() instanceof Exception ? (Exception) e.getTargetException() : e;
        }
    throw new NoSuchMethodException( JEM_SERVER_COMMON + "." + name );
  }

  /**
   * Starts the event manager's threads of this data source and databus.
   */
  public synchronized void launchJEMThreads()
  {
    if ( threadsLaunched )
      return;
    try
    {
      getOrCreateJEMServerCommon( null );
      invoke( "launchJEMThreads", new Object[] { dataSourceLocation, databusName } );
      threadsLaunched = true;
    }
    catch ( Exception e )
    {
      home.getContainer().getApplication().log( "JEM Error: starting the JEM threads", e );
    }
  }

  public synchronized void destroy()
    throws Exception
  {
    if ( common != null && threadsLaunched )
      invoke( "destroy", new Object[0] );
    threadsLaunched = false;
    common = null;
    commonInterface = null;
  }
}
