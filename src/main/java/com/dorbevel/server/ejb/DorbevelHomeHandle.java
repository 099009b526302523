package com.dorbevel.server.ejb;

import com.dorbevel.server.rmi.OrionRemoteException;

import java.io.Serializable;
import java.rmi.RemoteException;

import javax.ejb.EJBHome;
import javax.ejb.HomeHandle;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * A home handle: the location the home is bound at. After it was serialized, the home is looked up
 * again in the naming context of the reading end.
 */
public class DorbevelHomeHandle
  implements HomeHandle, Serializable
{
  protected String bindingPath;
  private transient EJBHome home;

  public DorbevelHomeHandle( String bindingPath, EJBHome home )
  {
    this.bindingPath = bindingPath;
    this.home = home;
  }

  public EJBHome getEJBHome()
    throws RemoteException
  {
    if ( home == null )
    {
      try
      {
        home = (EJBHome) new InitialContext().lookup( bindingPath );
      }
      catch ( NamingException e )
      {
        throw new OrionRemoteException( "Error looking up EJBHome at location '" + bindingPath + "'", e );
      }
      catch ( ClassCastException e )
      {
        throw new OrionRemoteException( "No EJBHome at location '" + bindingPath + "'" );
      }
    }
    return home;
  }

  public String getBindingPath()
  {
    return bindingPath;
  }

  public String toString()
  {
    return "[Home handle " + bindingPath + "]";
  }
}
