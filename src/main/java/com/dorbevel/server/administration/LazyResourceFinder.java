package com.dorbevel.server.administration;

import java.rmi.RemoteException;

import javax.naming.Context;
import javax.naming.NamingException;

/**
 * A resource finder bound in a naming context, looked up there when it is first used.
 */
public class LazyResourceFinder
  implements ResourceFinder
{
  protected Context context;
  protected String name;
  protected ResourceFinder finder;

  public LazyResourceFinder( Context context, String name )
  {
    this.context = context;
    this.name = name;
  }

  /**
   * Sets finder to the one bound at name.
   */
  protected void lookup()
    throws RemoteException
  {
    try
    {
      finder = (ResourceFinder) context.lookup( name );
    }
    catch ( NamingException e )
    {
      throw new RemoteException( "Error looking up the resource finder at " + name + ": " + e.getMessage(), e );
    }
  }

  public String getLocation( String description, String type )
    throws InstantiationException, RemoteException
  {
    if ( finder == null )
      lookup();
    return finder.getLocation( description, type );
  }
}
