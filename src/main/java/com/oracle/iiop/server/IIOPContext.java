package com.oracle.iiop.server;

import com.dorbevel.naming.FilterContext;

import java.util.Hashtable;

import javax.naming.Context;

/**
 * The context IIOPInitialContextFactory hands out: the corbaname context it wraps does the naming,
 * under the environment the client gave. The factory caches it for every client with the same URL
 * and credentials, so close leaves it open.
 */
public class IIOPContext
  extends FilterContext
{
  private Hashtable environment;

  public IIOPContext( Context context, Hashtable environment )
  {
    super( context );
    this.environment = environment == null ? new Hashtable() : (Hashtable) environment.clone();
  }

  public Object addToEnvironment( String property, Object value )
  {
    return environment.put( property, value );
  }

  public Object removeFromEnvironment( String property )
  {
    return environment.remove( property );
  }

  public Hashtable getEnvironment()
  {
    return (Hashtable) environment.clone();
  }

  public void close()
  {
  }
}
