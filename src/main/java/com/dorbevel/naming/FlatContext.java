/*
 * Implements Context for subclasses that supply only lookup(String) plus whichever write or list
 * operations they support, each in its String form. Because every Name overload converts with
 * toString() and calls the String overload, overriding one String method covers both forms. The
 * environment is a Hashtable made on demand and guarded by this object's monitor, shared by
 * addToEnvironment, removeFromEnvironment and getEnvironment. Name composition uses CompositeName
 * syntax while parsing uses the flat parser, so the two treat slashes differently.
 */
package com.dorbevel.naming;

import java.util.Hashtable;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;

/**
 * Base of the contexts that work on names as plain strings. Each Name form passes the name's
 * string form on to the String form, and the parser is the flat one. Writing and listing are not
 * supported unless a subclass implements them.
 */
public abstract class FlatContext implements Context
{
  /**
   * Made on the first addToEnvironment.
   */
  protected Hashtable environment;

  /**
   * The single abstract method; lookup(Name), lookupLink(String) and lookupLink(Name) all end up
   * here.
   */
  public abstract Object lookup( String name ) throws NamingException;

  public Object lookup( Name name ) throws NamingException
  {
    // A CompositeName with components "a" and "b" prints as "a/b", so the subclass sees the
    // slash-joined string.
    return lookup( name.toString() );
  }

  public Object lookupLink( String name ) throws NamingException
  {
    // No link handling here: lookupLink returns exactly what lookup returns unless a subclass
    // overrides it.
    return lookup( name );
  }

  public Object lookupLink( Name name ) throws NamingException
  {
    return lookupLink( name.toString() );
  }

  public void bind( String name, Object obj ) throws NamingException
  {
    throw new OperationNotSupportedException( "bind() not supported" );
  }

  public void bind( Name name, Object obj ) throws NamingException
  {
    bind( name.toString(), obj );
  }

  public void rebind( String name, Object obj ) throws NamingException
  {
    throw new OperationNotSupportedException( "rebind() not supported" );
  }

  public void rebind( Name name, Object obj ) throws NamingException
  {
    rebind( name.toString(), obj );
  }

  public void unbind( String name ) throws NamingException
  {
    throw new OperationNotSupportedException( "unbind() not supported" );
  }

  public void unbind( Name name ) throws NamingException
  {
    unbind( name.toString() );
  }

  public void rename( String oldName, String newName ) throws NamingException
  {
    throw new OperationNotSupportedException( "rename() not supported" );
  }

  public void rename( Name oldName, Name newName ) throws NamingException
  {
    rename( oldName.toString(), newName.toString() );
  }

  public NamingEnumeration list( String name ) throws NamingException
  {
    throw new OperationNotSupportedException( "Listing not supported" );
  }

  public NamingEnumeration list( Name name ) throws NamingException
  {
    return list( name.toString() );
  }

  public NamingEnumeration listBindings( String name ) throws NamingException
  {
    throw new OperationNotSupportedException( "Listing not supported" );
  }

  public NamingEnumeration listBindings( Name name ) throws NamingException
  {
    return listBindings( name.toString() );
  }

  public void destroySubcontext( String name ) throws NamingException
  {
    throw new OperationNotSupportedException( "destroySubcontext() not supported" );
  }

  public void destroySubcontext( Name name ) throws NamingException
  {
    destroySubcontext( name.toString() );
  }

  public Context createSubcontext( String name ) throws NamingException
  {
    throw new OperationNotSupportedException( "createSubcontext() not supported" );
  }

  public Context createSubcontext( Name name ) throws NamingException
  {
    return createSubcontext( name.toString() );
  }

  public NameParser getNameParser( String name ) throws NamingException
  {
    // The name is ignored; every call gets the same shared flat parser.
    return FlatNameParser.getInstance();
  }

  public NameParser getNameParser( Name name ) throws NamingException
  {
    return FlatNameParser.getInstance();
  }

  public String composeName( String name, String prefix ) throws NamingException
  {
    // Both strings are parsed as CompositeNames, so here slashes do split components. For example,
    // composeName("c", "a/b") gives "a/b/c".
    return composeName( new CompositeName( name ), new CompositeName( prefix ) ).toString();
  }

  public Name composeName( Name name, Name prefix ) throws NamingException
  {
    // The prefix comes first: "b" under "a" gives "a/b".
    Name result = (Name) prefix.clone();
    // The prefix is cloned first so that addAll does not change the caller's Name.
    result.addAll( name );
    return result;
  }

  public synchronized Object addToEnvironment( String propName, Object propVal )
    throws NamingException
  {
    // The null check and the creation run under the same lock as removal and reading, so two
    // threads cannot each make a table.
    if( environment == null )
      environment = new Hashtable();

    return environment.put( propName, propVal );
  }

  public synchronized Object removeFromEnvironment( String propName ) throws NamingException
  {
    // Removing a property before anything was added returns null and creates no table.
    return environment == null ? null : environment.remove( propName );
  }

  /**
   * A copy, so changing it leaves this context's environment alone.
   */
  public synchronized Hashtable getEnvironment() throws NamingException
  {
    // If nothing was ever added, each call returns a new empty table rather than null.
    return environment == null ? new Hashtable() : (Hashtable) environment.clone();
  }

  /**
   * Nothing to release. The environment is kept, and later calls still work unless a subclass
   * closes something.
   */
  public void close() throws NamingException
  {
  }
}
