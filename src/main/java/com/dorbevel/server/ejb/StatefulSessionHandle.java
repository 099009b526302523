package com.dorbevel.server.ejb;

import com.dorbevel.server.rmi.OrionRemoteException;

import java.io.Serializable;
import java.rmi.RemoteException;

import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * The handle of a stateful session: the location of its home, the session id and its checksum.
 * After it was serialized, the home is looked up again and asked for the session.
 */
public class StatefulSessionHandle
  implements Handle, Serializable
{
  public String homePath;
  public long id;
  public long checksum;
  private transient EJBObject object;

  public StatefulSessionHandle( EJBObject object )
  {
    this.object = object;
  }

  public EJBObject getEJBObject()
    throws RemoteException
  {
    if ( object == null )
    {
      Object home;
      try
      {
        home = new InitialContext().lookup( homePath );
      }
      catch ( NamingException e )
      {
        throw new OrionRemoteException( "Error looking up EJBHome at location '" + homePath + "'", e );
      }
      if ( !( home instanceof SessionContainer ) )
        throw new OrionRemoteException( "No stateful session EJBHome at location '" + homePath + "'" );
      object = ( (SessionContainer) home ).getRemoteSession( id, checksum );
    }
    return object;
  }

  public String toString()
  {
    return "[Stateful Session handle " + homePath + " " + id + "]";
  }
}
