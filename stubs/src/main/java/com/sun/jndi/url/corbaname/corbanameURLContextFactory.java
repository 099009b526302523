// Stands in for the old JDK's corbaname URL context factory (com.sun.jndi.url.corbaname.
// corbanameURLContextFactory, gone from Java 17). JNDI also finds it by this name for "corbaname:"
// names; glassfish-corba's CosNaming context does the work.
package com.sun.jndi.url.corbaname;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.spi.ObjectFactory;

public class corbanameURLContextFactory implements ObjectFactory
{
  /**
   * With no url, returns a context that resolves corbaname URLs. With a URL, or an array of URLs
   * tried in turn until one resolves, returns the object it names.
   */
  public Object getObjectInstance( Object url, Name name, Context nameContext, Hashtable environment ) throws Exception
  {
    Context context = new corbanameURLContext( environment );
    if( url == null )
      return context;
    if( url instanceof String )
      return context.lookup( (String)url );
    String[] urls = (String[])url;
    NamingException failure = new NamingException( "no URL given" );
    for( int i = 0; i < urls.length; i++ )
    {
      try
      {
        return context.lookup( urls[i] );
      }
      catch( NamingException e )
      {
        failure = e;
      }
    }
    throw failure;
  }
}
