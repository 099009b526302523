package com.dorbevel.naming;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/**
 * Passes every call on to the wrapped context. Subclasses override the calls they want to check
 * or change.
 */
public class FilterContext implements Context
{
  private Context context;

  public FilterContext( Context context )
  {
    this.context = context;
  }

  public Context getContext()
  {
    return context;
  }

  public Object lookup( Name name ) throws NamingException
  {
    return context.lookup( name );
  }

  public Object lookup( String name ) throws NamingException
  {
    return context.lookup( name );
  }

  public void bind( Name name, Object obj ) throws NamingException
  {
    context.bind( name, obj );
  }

  public void bind( String name, Object obj ) throws NamingException
  {
    context.bind( name, obj );
  }

  public void rebind( Name name, Object obj ) throws NamingException
  {
    context.rebind( name, obj );
  }

  public void rebind( String name, Object obj ) throws NamingException
  {
    context.rebind( name, obj );
  }

  public void unbind( Name name ) throws NamingException
  {
    context.unbind( name );
  }

  public void unbind( String name ) throws NamingException
  {
    context.unbind( name );
  }

  public void rename( Name oldName, Name newName ) throws NamingException
  {
    context.rename( oldName, newName );
  }

  public void rename( String oldName, String newName ) throws NamingException
  {
    context.rename( oldName, newName );
  }

  public NamingEnumeration list( Name name ) throws NamingException
  {
    return context.list( name );
  }

  public NamingEnumeration list( String name ) throws NamingException
  {
    return context.list( name );
  }

  public NamingEnumeration listBindings( Name name ) throws NamingException
  {
    return context.listBindings( name );
  }

  public NamingEnumeration listBindings( String name ) throws NamingException
  {
    return context.listBindings( name );
  }

  public void destroySubcontext( Name name ) throws NamingException
  {
    context.destroySubcontext( name );
  }

  public void destroySubcontext( String name ) throws NamingException
  {
    context.destroySubcontext( name );
  }

  public Context createSubcontext( Name name ) throws NamingException
  {
    return context.createSubcontext( name );
  }

  public Context createSubcontext( String name ) throws NamingException
  {
    return context.createSubcontext( name );
  }

  public Object lookupLink( Name name ) throws NamingException
  {
    return context.lookupLink( name );
  }

  public Object lookupLink( String name ) throws NamingException
  {
    return context.lookupLink( name );
  }

  public NameParser getNameParser( Name name ) throws NamingException
  {
    return context.getNameParser( name );
  }

  public NameParser getNameParser( String name ) throws NamingException
  {
    return context.getNameParser( name );
  }

  public Name composeName( Name name, Name prefix ) throws NamingException
  {
    return context.composeName( name, prefix );
  }

  public String composeName( String name, String prefix ) throws NamingException
  {
    return context.composeName( name, prefix );
  }

  public Object addToEnvironment( String propName, Object propVal ) throws NamingException
  {
    return context.addToEnvironment( propName, propVal );
  }

  public Object removeFromEnvironment( String propName ) throws NamingException
  {
    return context.removeFromEnvironment( propName );
  }

  public Hashtable getEnvironment() throws NamingException
  {
    return context.getEnvironment();
  }

  public void close() throws NamingException
  {
    context.close();
  }

  public String getNameInNamespace() throws NamingException
  {
    return context.getNameInNamespace();
  }
}
