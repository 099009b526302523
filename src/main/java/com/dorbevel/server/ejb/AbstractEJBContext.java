package com.dorbevel.server.ejb;

import com.dorbevel.security.User;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ApplicationServerTransaction;
import com.dorbevel.server.ThreadState;

import java.rmi.RemoteException;
import java.security.Identity;
import java.security.Principal;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.ejb.EJBContext;
import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.EntityBean;
import javax.ejb.TimerService;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

/**
 * What the container tells a bean instance about itself (the EJBContext): the homes and wrappers
 * (remote and local view) it serves, the caller and the transaction. A context stays with its
 * instance while the instance is pooled; resetFields clears what belonged to the last use.
 */
public abstract class AbstractEJBContext
  implements EJBContext
{
  public AbstractEJBHome remoteHome;
  public AbstractEJBHome localHome;
  public AbstractEJBObject remoteWrapper;
  public AbstractEJBObject localWrapper;

  /**
   * When the instance went into the pool, in seconds.
   */
  public int cacheStartTime;

  /**
   * True while setSessionContext/setEntityContext runs.
   */
  public boolean inSetContext;

  /**
   * False while a transaction still refers to the context, so that it is not given back to the
   * pool.
   */
  public boolean canBeReleased = true;

  /**
   * Further wrappers that share this context within one transaction; they are ended with it.
   */
  public List wrapList = new ArrayList();

  private boolean inPool;
  private boolean sqlExecuted;
  private boolean toBeDiscarded;

  /**
   * Forgets the homes, wrappers and flags of the last use, before the context is handed out again.
   */
  public void resetFields()
  {
    remoteHome = null;
    localHome = null;
    remoteWrapper = null;
    localWrapper = null;
    inSetContext = false;
    canBeReleased = true;
    wrapList.clear();
    sqlExecuted = false;
    toBeDiscarded = false;
  }

  public boolean getInPool()
  {
    return inPool;
  }

  public void setInPool( boolean inPool )
  {
    this.inPool = inPool;
  }

  /**
   * Whether the row of the entity has been written (its insert executed), so that it can be read
   * back.
   */
  public boolean isSqlExecuted()
  {
    return sqlExecuted;
  }

  public void setSqlExecuted( boolean sqlExecuted )
  {
    this.sqlExecuted = sqlExecuted;
  }

  /**
   * Set when a bean method threw a system exception: the instance must not be used again.
   */
  public void setToBeDiscarded( boolean toBeDiscarded )
  {
    this.toBeDiscarded = toBeDiscarded;
  }

  public boolean isToBeDiscarded()
  {
    return toBeDiscarded;
  }

  /**
   * The home the instance works for, the local one when it has both.
   */
  public AbstractEJBHome getHome()
  {
    return localHome != null ? localHome : remoteHome;
  }

  public AbstractEJBHome getDorbevelHome()
  {
    return getHome();
  }

  /**
   * The entity bean instance of an entity context.
   */
  public EntityBean getObject()
  {
    return this instanceof DorbevelEntityContext ? ( (DorbevelEntityContext) this ).object : null;
  }

  public Object cloneObject( Object object )
    throws RemoteException
  {
    return EJBUtils.cloneObject( object, remoteHome );
  }

  public Object cloneLocalObject( Object object )
  {
    return EJBUtils.cloneLocalObject( object, localHome );
  }

  public EJBHome getEJBHome()
  {
    if ( remoteHome instanceof EJBHome )
      return (EJBHome) remoteHome;
    throw new IllegalStateException( "The bean has no remote home" );
  }

  public EJBLocalHome getEJBLocalHome()
  {
    if ( localHome instanceof EJBLocalHome )
      return (EJBLocalHome) localHome;
    throw new IllegalStateException( "The bean has no local home" );
  }

  public EJBObject getEJBObject()
  {
    if ( inSetContext )
      throw new IllegalStateException( "getEJBObject() is not allowed within setSessionContext/setEntityContext" );
    if ( remoteWrapper instanceof EJBObject )
      return (EJBObject) remoteWrapper;
    if ( localWrapper instanceof EntityEJBObject && ( (EntityEJBObject) localWrapper ).__getRemoteObject() != null )
      return ( (EntityEJBObject) localWrapper ).__getRemoteObject();
    if ( localWrapper instanceof StatefulSessionEJBObject && ( (StatefulSessionEJBObject) localWrapper ).__getRemoteObject() != null )
      return ( (StatefulSessionEJBObject) localWrapper ).__getRemoteObject();
    throw new IllegalStateException( "The bean has no remote interface" );
  }

  public EJBLocalObject getEJBLocalObject()
  {
    if ( inSetContext )
      throw new IllegalStateException( "getEJBLocalObject() is not allowed within setSessionContext/setEntityContext" );
    if ( localWrapper instanceof EJBLocalObject )
      return (EJBLocalObject) localWrapper;
    throw new IllegalStateException( "The bean has no local interface" );
  }

  public Principal getCallerPrincipal()
  {
    User user = ThreadState.getCurrentState().getUser();
    if ( inSetContext || user == ApplicationServer.NO_PERMISSIONS_USER )
      throw new IllegalStateException( "getCallerPrincipal() is not allowed within setSessionContext/setEntityContext" );
    if ( user == null )
      throw new IllegalStateException( "No caller is associated with the current thread" );
    return user;
  }

  /**
   * Whether the caller is in the role the bean knows by that name (a security-role-ref linked
   * to a role of the ejb-jar, or the role itself).
   */
  public boolean isCallerInRole( String roleName )
  {
    AbstractEJBHome home = getDorbevelHome();
    if ( inSetContext )
      throw new IllegalStateException( "Not allowed to call isCallerInRole(...) from within setEntityContext/setSessionContext methods, see the EJB 2.0 specification chapter 10.5.4" );

    Object link = home.roleMappings == null ? null : home.roleMappings.get( roleName );
    return home.ejbPackage.isCallerInRole( link instanceof String ? (String) link : roleName,
                                           ThreadState.getCurrentState().getAddressContainer() );
  }

  public Identity getCallerIdentity()
  {
    throw new IllegalStateException( "getCallerIdentity() is deprecated, use getCallerPrincipal()" );
  }

  public boolean isCallerInRole( Identity role )
  {
    throw new IllegalStateException( "isCallerInRole(Identity) is deprecated, use isCallerInRole(String)" );
  }

  public Properties getEnvironment()
  {
    return new Properties();
  }

  public TimerService getTimerService()
  {
    throw new IllegalStateException( "EJB timers are not supported" );
  }

  /**
   * Only beans with bean-managed transactions may use the UserTransaction.
   */
  public UserTransaction getUserTransaction()
  {
    AbstractEJBHome home = getDorbevelHome();
    if ( home.getBeanDescriptor().getTransactionType() != 1 )
      throw new IllegalStateException( "Only beans with bean-managed transactions can call getUserTransaction()" );
    return home.getTransactionManager();
  }

  protected ApplicationServerTransaction getCurrentTransaction()
  {
    AbstractEJBHome home = getDorbevelHome();
    if ( home != null && home.getBeanDescriptor() != null && home.getBeanDescriptor().getTransactionType() == 1 )
      throw new IllegalStateException( "Beans with bean-managed transactions must use their UserTransaction" );
    ApplicationServerTransaction transaction = ThreadState.getCurrentState().transaction;
    if ( transaction == null )
      throw new IllegalStateException( "No transaction is associated with the current thread" );
    return transaction;
  }

  public boolean getRollbackOnly()
  {
    try
    {
      int status = getCurrentTransaction().getStatus();
      return status == Status.STATUS_MARKED_ROLLBACK || status == Status.STATUS_ROLLING_BACK || status == Status.STATUS_ROLLEDBACK;
    }
    catch ( SystemException e )
    {
      return true;
    }
  }

  public void setRollbackOnly()
  {
    try
    {
      getCurrentTransaction().setRollbackOnly();
    }
    catch ( SystemException e )
    {
      throw new IllegalStateException( "Error marking the transaction for rollback: " + e.getMessage() );
    }
  }
}
