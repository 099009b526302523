// Part of the stand-in for the old JDK's corbaname URL provider (com.sun.jndi.url.corbaname): a
// context whose names are corbaname URLs. Each URL is resolved by glassfish-corba's CosNaming
// context (CNCtx) to a naming context and the name left inside it, where the operation is done.
// Unless the environment gives an ORB (java.naming.corba.orb), one client ORB of the project's
// (IIOPUtil.getClientORB) serves every URL, not the ORB class the naming code would create.
package com.sun.jndi.url.corbaname;

import java.util.Hashtable;

import javax.naming.Binding;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.spi.ResolveResult;

import org.glassfish.jndi.cosnaming.CNCtx;
import org.omg.CORBA.ORB;

import com.oracle.iiop.server.IIOPUtil;

/**
 * Resolution happens again on every call: resolve never writes the ORB into the stored
 * environment, only into a per-call copy, so getEnvironment and later calls never see it. Each
 * operation then runs on the resolved context with the remaining name, except lookup, which
 * returns the resolved object itself when no name remains. The Name overloads go through toString
 * to the String ones.
 */
class corbanameURLContext implements Context
{
  private static final String ORB_PROPERTY = "java.naming.corba.orb";

  private static ORB orb;

  private final Hashtable environment;

  corbanameURLContext( Hashtable environment )
  {
    this.environment = environment == null ? new Hashtable() : (Hashtable)environment.clone();
  }

  private static synchronized ORB orb()
  {
    if( orb == null )
      orb = IIOPUtil.getClientORB( true );
    return orb;
  }

  private ResolveResult resolve( String url ) throws NamingException
  {
    Hashtable env = environment;
    if( env.get( ORB_PROPERTY ) == null )
    {
      env = (Hashtable)env.clone();
      env.put( ORB_PROPERTY, orb() );
    }
    return CNCtx.createUsingURL( url, env );
  }

  private static Context context( ResolveResult result )
  {
    return (Context)result.getResolvedObj();
  }

  public Object lookup( String url ) throws NamingException
  {
    ResolveResult r = resolve( url );
    return r.getRemainingName().isEmpty() ? r.getResolvedObj() : context( r ).lookup( r.getRemainingName() );
  }

  public Object lookup( Name url ) throws NamingException
  {
    return lookup( url.toString() );
  }

  public void bind( String url, Object object ) throws NamingException
  {
    ResolveResult r = resolve( url );
    context( r ).bind( r.getRemainingName(), object );
  }

  public void bind( Name url, Object object ) throws NamingException
  {
    bind( url.toString(), object );
  }

  public void rebind( String url, Object object ) throws NamingException
  {
    ResolveResult r = resolve( url );
    context( r ).rebind( r.getRemainingName(), object );
  }

  public void rebind( Name url, Object object ) throws NamingException
  {
    rebind( url.toString(), object );
  }

  public void unbind( String url ) throws NamingException
  {
    ResolveResult r = resolve( url );
    context( r ).unbind( r.getRemainingName() );
  }

  public void unbind( Name url ) throws NamingException
  {
    unbind( url.toString() );
  }

  /** Renames within the naming context of oldUrl; newUrl must name the same one. */
  public void rename( String oldUrl, String newUrl ) throws NamingException
  {
    ResolveResult r = resolve( oldUrl );
    context( r ).rename( r.getRemainingName(), resolve( newUrl ).getRemainingName() );
  }

  public void rename( Name oldUrl, Name newUrl ) throws NamingException
  {
    rename( oldUrl.toString(), newUrl.toString() );
  }

  public NamingEnumeration<NameClassPair> list( String url ) throws NamingException
  {
    ResolveResult r = resolve( url );
    return context( r ).list( r.getRemainingName() );
  }

  public NamingEnumeration<NameClassPair> list( Name url ) throws NamingException
  {
    return list( url.toString() );
  }

  public NamingEnumeration<Binding> listBindings( String url ) throws NamingException
  {
    ResolveResult r = resolve( url );
    return context( r ).listBindings( r.getRemainingName() );
  }

  public NamingEnumeration<Binding> listBindings( Name url ) throws NamingException
  {
    return listBindings( url.toString() );
  }

  public void destroySubcontext( String url ) throws NamingException
  {
    ResolveResult r = resolve( url );
    context( r ).destroySubcontext( r.getRemainingName() );
  }

  public void destroySubcontext( Name url ) throws NamingException
  {
    destroySubcontext( url.toString() );
  }

  public Context createSubcontext( String url ) throws NamingException
  {
    ResolveResult r = resolve( url );
    return context( r ).createSubcontext( r.getRemainingName() );
  }

  public Context createSubcontext( Name url ) throws NamingException
  {
    return createSubcontext( url.toString() );
  }

  public Object lookupLink( String url ) throws NamingException
  {
    return lookup( url );
  }

  public Object lookupLink( Name url ) throws NamingException
  {
    return lookup( url );
  }

  public NameParser getNameParser( String url ) throws NamingException
  {
    ResolveResult r = resolve( url );
    return context( r ).getNameParser( r.getRemainingName() );
  }

  public NameParser getNameParser( Name url ) throws NamingException
  {
    return getNameParser( url.toString() );
  }

  public String composeName( String name, String prefix ) throws NamingException
  {
    return composeName( new CompositeName( name ), new CompositeName( prefix ) ).toString();
  }

  public Name composeName( Name name, Name prefix ) throws NamingException
  {
    return ( (Name)prefix.clone() ).addAll( name );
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
    return (Hashtable)environment.clone();
  }

  public void close()
  {
  }

  public String getNameInNamespace()
  {
    return "";
  }
}
