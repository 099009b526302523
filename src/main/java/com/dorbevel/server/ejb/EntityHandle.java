package com.dorbevel.server.ejb;

import com.dorbevel.server.rmi.OrionRemoteException;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;

import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * The handle of an entity: the location of its home and the primary key. After it was serialized,
 * the entity is found again through the home.
 */
public class EntityHandle
  implements Handle, Serializable
{
  public String homePath;
  public Object key;
  public transient EJBObject object;

  public EntityHandle( EJBObject object )
  {
    this.object = object;
  }

  public EJBObject getEJBObject()
    throws RemoteException
  {
    if ( object == null )
    {
      try
      {
        object = getEJBObject( homePath, key, new InitialContext() );
      }
      catch ( NamingException e )
      {
        throw new OrionRemoteException( "Error looking up EJBHome at location '" + homePath + "'", e );
      }
    }
    return object;
  }

  /**
   * The entity of that key in the home at homePath: a home of this server is asked directly, any
   * other (a remote proxy) through its findByPrimaryKey.
   */
  public static EJBObject getEJBObject( String homePath, Object primaryKey, Context context )
    throws NamingException, RemoteException
  {
    Object home = context.lookup( homePath );

    try
    {
      if ( home instanceof EntityEJBHome )
        return ( (EntityEJBHome) home ).getEJBObject( primaryKey );

      Method[] methods = home.getClass().getMethods();
      for ( int i = 0; i < methods.length; i++ )
        if ( methods[i].getName().equals( "findByPrimaryKey" ) && methods[i].getParameterTypes().length == 1 &&
             methods[i].getParameterTypes()[0].isInstance( primaryKey ) )
          return (EJBObject) methods[i].invoke( home, new Object[] { primaryKey } );
    }
    catch ( javax.ejb.FinderException e )
    {
      throw new OrionRemoteException( "Entity " + primaryKey + " not found at '" + homePath + "'", e );
    }
    catch ( InvocationTargetException e )
    {
      throw new OrionRemoteException( "Entity " + primaryKey + " not found at '" + homePath + "'", e.getTargetException() );
    }
    catch ( IllegalAccessException e )
    {
      throw new OrionRemoteException( "Invalid entity EJBHome at '" + homePath + "'", e );
    }

    throw new OrionRemoteException( "No entity EJBHome with a findByPrimaryKey for " + primaryKey + " at '" + homePath + "'" );
  }

  public String toString()
  {
    return "[Entity handle " + homePath + " " + key + "]";
  }
}
