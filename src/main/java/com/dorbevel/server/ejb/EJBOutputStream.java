package com.dorbevel.server.ejb;

import com.dorbevel.server.rmi.SingletonHolder;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.SessionContext;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.transaction.UserTransaction;

/**
 * Writes bean state (a passivated session, a serialized field) with holders in place of what must
 * not be copied: EJB objects and homes, the session's own context and object, the
 * UserTransaction, naming contexts. EJBInputStream.resolveObject turns each holder back into the
 * live object of the reading end.
 */
public class EJBOutputStream
  extends ObjectOutputStream
{
  /**
   * The context of the session whose state is written, if any.
   */
  public StatefulSessionContext sessionContext;

  public EJBOutputStream( OutputStream out )
    throws IOException
  {
    super( out );
    enableReplaceObject( true );
  }

  protected Object replaceObject( Object object )
    throws IOException
  {
    return replaceEJBObject( object, sessionContext );
  }

  public static Object replaceEJBObject( Object object, StatefulSessionContext sessionContext )
    throws IOException
  {
    if ( object == null )
      return null;

    if ( object instanceof SessionContext )
      return new SingletonHolder( "sessionContext" );

    if ( sessionContext != null && object == sessionContext.remoteWrapper )
      return new SingletonHolder( "sessionEJBObject" );

    if ( object instanceof UserTransaction )
      return new SingletonHolder( "UserTransaction" );

    if ( object instanceof StatefulSessionEJBObject && object instanceof EJBObject )
    {
      StatefulSessionEJBObject session = (StatefulSessionEJBObject) object;
      SessionBeanReferenceHolder holder = new SessionBeanReferenceHolder();
      holder.path = session.getMyHome().getBindingPath();
      holder.id = session.id;
      holder.checksum = session.checksum;
      return holder;
    }

    if ( object instanceof StatelessSessionEJBObject )
    {
      StatelessSessionEJBObject session = (StatelessSessionEJBObject) object;
      return new SingletonHolder( "session:" + ( object instanceof EJBObject ? "" : "local:" ) + session.home.getBindingPath() );
    }

    if ( object instanceof EntityEJBObject && object instanceof EJBObject )
    {
      EntityBeanReferenceHolder holder = new EntityBeanReferenceHolder();
      holder.homePath = ( (EntityEJBObject) object ).getMyHome().getBindingPath();
      holder.primaryKey = ( (EntityEJBObject) object ).getPrimaryKey_X();
      return holder;
    }

    if ( object instanceof AbstractEJBHome && object instanceof EJBHome )
      return new DorbevelHomeHandle( ( (AbstractEJBHome) object ).getBindingPath(), null );

    if ( object instanceof InitialContext )
      return new InitialContextHolder();

    if ( object instanceof Context && sessionContext != null && sessionContext.getHome() != null &&
         object == sessionContext.getHome().getEnvironmentContext() )
      return new LocalContextHolder();

    return object;
  }
}
