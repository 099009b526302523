package com.dorbevel.gui.server;

import com.dorbevel.server.administration.ApplicationServerAdministrator;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * The connection of a desktop tool to a running server: the server's naming context at its URL
 * (ormi://host:port/), reached as a user, and the server administrator found there.
 */
public class ApplicationServerInteractor
{
  private String url;
  private Context context;
  private ApplicationServerAdministrator administrator;

  public ApplicationServerInteractor( String url, String user, String password )
    throws NamingException
  {
    this.url = url;

    Hashtable environment = new Hashtable();
    environment.put( Context.INITIAL_CONTEXT_FACTORY, "com.dorbevel.server.rmi.RMIInitialContextFactory" );
    // "ormi://host:port/" names the default application, as "ormi://host:port" does
    environment.put( Context.PROVIDER_URL, url.endsWith( "/" ) && url.indexOf( '/', url.indexOf( "//" ) + 2 ) == url.length() - 1
                                           ? url.substring( 0, url.length() - 1 ) : url );
    environment.put( Context.SECURITY_PRINCIPAL, user );
    environment.put( Context.SECURITY_CREDENTIALS, password );
    context = new InitialContext( environment );
    try
    {
      administrator = (ApplicationServerAdministrator) context.lookup( "java:comp/ServerAdministrator" );
    }
    catch( NamingException e )
    {
      try
      {
        context.close();
      }
      catch( NamingException ignored )
      {
      }
      throw e;
    }
  }

  public String getURL()
  {
    return url;
  }

  public Context getContext()
  {
    return context;
  }

  public ApplicationServerAdministrator getAdministrator()
  {
    return administrator;
  }
}
