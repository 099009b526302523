package com.dorbevel.server.ejb;

import com.dorbevel.security.User;
import com.dorbevel.server.Application;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ApplicationServerTransaction;
import com.dorbevel.server.ApplicationServerTransactionManager;
import com.dorbevel.server.ContextContainer;
import com.dorbevel.server.RuntimeSecurityRole;
import com.dorbevel.server.ejb.compilation.Compilation;
import com.dorbevel.server.ejb.deployment.BeanDescriptor;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.EJBHome;
import javax.ejb.HomeHandle;
import javax.naming.Context;
import javax.transaction.SystemException;
import javax.transaction.Transaction;

import oracle.dms.instrument.NounIntf;
import oracle.oc4j.admin.management.mbeans.EjbBase;

/**
 * Base of every EJB home, generated or not. The home belongs to one bean of one deployed ejb-jar:
 * it knows its container and deployment, the bean's descriptor, where it is bound, the bean's
 * environment (java:comp/env) and the transaction manager and run-as identity its wrappers use.
 * While bean code runs, the home is the thread's context container.
 */
public abstract class AbstractEJBHome
  implements ContextContainer
{
  public EJBContainer container;
  public EJBPackageDeployment ejbPackage;

  /**
   * The bean's security-role-refs: the role name the bean code uses, mapped to the role it links
   * to.
   */
  public Map roleMappings;

  public String bindingPath;
  public String appName;
  public String beanName;

  /**
   * True for a home of the remote view, false for a local home.
   */
  public boolean isRemote = true;

  /**
   * Whether the bean also has the opposite view (a remote home for this local home, or the other
   * way round).
   */
  public boolean supportBoth_L_R;

  public DorbevelEJBMetaData metaData;

  /**
   * When EJBTask last ran the cache maintenance of this home, and how often it runs it, both in
   * milliseconds.
   */
  public long lastCacheCheck;
  public long cacheCheckInterval = 30000L;

  protected BeanDescriptor descriptor;
  protected Context environmentContext;
  protected User runAsUser;
  protected ApplicationServerTransactionManager transactionManager;
  protected com.oracle.server.ejb.persistence.pm.PersistenceManager pm;

  private NounIntf beanTypeNoun;

  public BeanDescriptor getBeanDescriptor()
  {
    return descriptor;
  }

  /**
   * The locking mode of an entity bean's deployment (EntityBeanDescriptor: 1 pessimistic, 2
   * optimistic, 3 read-only, 4 old pessimistic), which the generated wrappers check; 0 for other
   * beans.
   */
  public int getLockingMode()
  {
    return descriptor instanceof com.dorbevel.server.ejb.deployment.EntityBeanDescriptor
      ? ( (com.dorbevel.server.ejb.deployment.EntityBeanDescriptor) descriptor ).getLockingMode() : 0;
  }

  public void setBeanDescriptor( BeanDescriptor descriptor )
  {
    this.descriptor = descriptor;
    if ( beanName == null && descriptor != null )
      beanName = descriptor.getName();
  }

  /**
   * Joins the home to its container and deployment. The application name is taken from the
   * container's application.
   */
  public void setContainer( EJBContainer container, EJBPackageDeployment ejbPackage, Map roleMappings )
  {
    this.container = container;
    this.ejbPackage = ejbPackage;
    this.roleMappings = roleMappings;
    if ( container != null && container.getApplication() != null )
      appName = container.getApplication().getName();
  }

  public EJBContainer getContainer()
  {
    return container;
  }

  public void setTransactionManager( ApplicationServerTransactionManager transactionManager )
  {
    this.transactionManager = transactionManager;
  }

  /**
   * The manager set on the home, else the server's.
   */
  public ApplicationServerTransactionManager getTransactionManager()
  {
    if ( transactionManager == null && container != null )
      transactionManager = container.getApplication().getServer().getTransactionManager();
    return transactionManager;
  }

  public void setMetaData( DorbevelEJBMetaData metaData )
  {
    this.metaData = metaData;
  }

  public void setBindingPath( String bindingPath )
  {
    this.bindingPath = bindingPath;
  }

  public String getBindingPath()
  {
    return bindingPath;
  }

  /**
   * The handle of a remote home (javax.ejb.EJBHome.getHomeHandle): the location it is bound at.
   */
  public HomeHandle getHomeHandle()
  {
    return new DorbevelHomeHandle( bindingPath, (EJBHome) this );
  }

  public void setRunAsUser( User user )
  {
    runAsUser = user;
  }

  /**
   * The user bean code runs as: the run-as role of the bean when it has one, else the caller.
   */
  public User getRunAsUser( User caller, Object wrapper )
  {
    return runAsUser != null ? runAsUser : caller;
  }

  public void setPM( com.oracle.server.ejb.persistence.pm.PersistenceManager pm )
  {
    this.pm = pm;
  }

  public com.oracle.server.ejb.persistence.pm.PersistenceManager getPM()
  {
    return pm;
  }

  /**
   * The environment of the bean (java:comp/env), built by the deployment from the descriptor's
   * entries and references.
   */
  public void setContext( Context context )
  {
    environmentContext = context;
  }

  public Context getEnvironmentContext()
  {
    return environmentContext;
  }

  public Context getAssemblyContext()
  {
    return descriptor == null ? null : descriptor.getPackage().getContext();
  }

  /**
   * The loader of the wrapper classes, which sees the bean classes too.
   */
  public ClassLoader getClassLoader()
  {
    return getClass().getClassLoader();
  }

  public Application getApplication()
  {
    return container == null ? null : container.getApplication();
  }

  /**
   * The runtime role of the given role names, for the method permission checks of the wrappers;
   * local wrappers call it too, so an unknown role comes as an EJBException.
   */
  public RuntimeSecurityRole getCallers( String[] roleNames )
  {
    try
    {
      return ejbPackage.getRuntimeRole( roleNames );
    }
    catch ( RemoteException e )
    {
      throw new EJBException( e.getMessage() );
    }
  }

  /**
   * Marks the transaction (if any) for rollback, a server transaction with the message and cause,
   * as the generated create methods do when the bean fails.
   */
  public void setRollbackOnly( Transaction transaction, String message, Throwable throwable )
  {
    try
    {
      if ( transaction instanceof ApplicationServerTransaction )
        ( (ApplicationServerTransaction) transaction ).setRollbackOnly( message, throwable );
      else if ( transaction != null )
        transaction.setRollbackOnly();
    }
    catch ( SystemException e )
    {
      log( "Error marking transaction for rollback", e );
    }
  }

  /**
   * The home of another bean of the application by its location; the generated code of
   * relations finds the peer's home this way.
   */
  public Object getHome( String location, boolean local )
  {
    try
    {
      DelayedHomeBinding binding = container.getHome( location, local );
      return binding == null ? null : binding.getInstance();
    }
    catch ( InstantiationException e )
    {
      throw new EJBException( "No EJB home at '" + location + "': " + e.getMessage() );
    }
    catch ( javax.naming.NamingException e )
    {
      throw new EJBException( "No EJB home at '" + location + "': " + e.getMessage() );
    }
  }

  /**
   * Exports a remote home to the POA when IIOP wrappers were generated; the key holds the
   * application name and the binding path.
   */
  public void registerWithPOA()
  {
    if ( !Compilation.iiopGen || !( this instanceof EJBHome ) )
      return;

    try
    {
      getProtocolMgr().activateObject( (Remote) this, createHomeKey() );
    }
    catch ( Exception e )
    {
      log( "Error exporting home " + bindingPath + " to POA", e );
    }
  }

  private byte[] createHomeKey()
  {
    long type = this instanceof StatelessSessionEJBHome ? com.oracle.iiop.server.IIOPUtil.STATELESS_HOME_ID
      : this instanceof StatefulSessionEJBHome ? com.oracle.iiop.server.IIOPUtil.STATEFULL_HOME_ID
      : this instanceof EntityEJBHome ? com.oracle.iiop.server.IIOPUtil.ENTITY_HOME_ID
      : com.oracle.iiop.server.IIOPUtil.UNKNOWN_HOME_ID;
    byte[] app = ( appName == null ? "" : appName ).getBytes();
    byte[] path = ( bindingPath == null ? "" : bindingPath ).getBytes();
    byte[] key = new byte[4 + app.length + 4 + path.length];
    com.sun.corba.ee.internal.util.Utility.intToBytes( app.length, key, 0 );
    System.arraycopy( app, 0, key, 4, app.length );
    com.sun.corba.ee.internal.util.Utility.intToBytes( path.length, key, 4 + app.length );
    System.arraycopy( path, 0, key, 8 + app.length, path.length );
    return com.oracle.iiop.server.IIOPUtil.createEJBKey( type, key );
  }

  com.oracle.iiop.server.POAProtocolMgr getProtocolMgr()
  {
    return com.oracle.iiop.server.POAProtocolMgr.getManager( this );
  }

  public String getAppName()
  {
    return appName;
  }

  public String getEjbJarName()
  {
    try
    {
      return ejbPackage.getPackage().getName();
    }
    catch ( InstantiationException e )
    {
      return null;
    }
  }

  public String getBeanName()
  {
    if ( beanName == null && descriptor != null )
      beanName = descriptor.getName();
    return beanName;
  }

  /**
   * The monitoring noun of this bean (application / ejb-jar / bean).
   */
  public NounIntf getBeanTypeNoun( String ejbName )
  {
    if ( beanTypeNoun == null )
      beanTypeNoun = getTheBeanTypeNoun( getAppName(), getEjbJarName(), ejbName, getBeanTypeName() );
    return beanTypeNoun;
  }

  protected String getBeanTypeName()
  {
    return this instanceof EntityEJBHome ? "EntityBean"
      : this instanceof StatefulSessionEJBHome ? "StatefulSessionBean" : "StatelessSessionBean";
  }

  public static NounIntf getTheBeanTypeNoun( String appName, String jarName, String beanName, String beanType )
  {
    NounIntf application = ApplicationServer.nounFactory().create( Application.getJ2eeNoun(), appName, "oc4j_application" );
    // under EJBs, where the beans' managed objects read their statistics (EJBStatsImpl)
    NounIntf jar = ApplicationServer.nounFactory().create( ApplicationServer.nounFactory().create( application, "EJBs", "" ), jarName, "oc4j_ejbModule" );
    return ApplicationServer.nounFactory().create( jar, beanName, "oc4j_ejb_" + beanType );
  }

  public abstract EjbBase getMBean( String appName, String ejbModuleName, String name );

  public abstract void removeUnusedCache( boolean all );

  public abstract void setCacheCheckInterval();

  public boolean __isLocal()
  {
    return !isRemote;
  }

  public void log( String message, Throwable throwable )
  {
    if ( container != null )
      container.getApplication().log( bindingPath + ": " + message, throwable );
    else
    {
      System.err.println( bindingPath + ": " + message );
      throwable.printStackTrace();
    }
  }

  public void log( Throwable throwable )
  {
    log( "Error in bean " + getBeanName(), throwable );
  }

  public void log( String message )
  {
    if ( container != null )
      container.getApplication().log( bindingPath + ": " + message );
    else
      System.err.println( bindingPath + ": " + message );
  }

  public void debug( String message )
  {
    if ( ApplicationServer.DEBUG )
      System.out.println( bindingPath + ": " + message );
  }

  public String toString()
  {
    return ( bindingPath == null ? getClass().getName() : bindingPath ) + " home";
  }
}
