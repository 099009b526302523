/*
 * Implements every method of the JNDI Context interface by delegation: each Name and String form
 * calls getContext() afresh and returns or throws whatever the target context gives. Calls go
 * through getContext() rather than the field, so a subclass that overrides getContext() redirects
 * every operation at once, close() and environment changes included. The only state is the one
 * context reference set in the constructor. Nothing here locks, so concurrent use is as safe as
 * the target context makes it.
 */
package com.dorbevel.naming;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/**
 * Passes every call on to the wrapped context (getContext()). Subclasses override the calls they
 * want to check or change, or getContext() to choose the context at each call.
 */
public class FilterContext implements Context
{
  /**
   * Private and assigned only in the constructor, so a subclass can change the target only by
   * overriding getContext().
   */
  private Context context;

  /**
   * The argument is not checked. A null context makes the first delegated call fail with a
   * NullPointerException unless getContext() is overridden.
   */
  public FilterContext( Context context )
  {
    this.context = context;
  }

  /**
   * The context the calls go to.
   */
  public Context getContext()
    throws NamingException
  {
    // A subclass's getContext() may throw NamingException, and every delegating method then passes
    // that exception on to its caller.
    return context;
  }

  public Object lookup( Name name ) throws NamingException
  {
    // Each call asks getContext() once, so one call never mixes two target contexts even if the
    // choice changes between calls.
    return getContext().lookup( name );
  }

  public Object lookup( String name ) throws NamingException
  {
    return getContext().lookup( name );
  }

  public void bind( Name name, Object obj ) throws NamingException
  {
    getContext().bind( name, obj );
  }

  public void bind( String name, Object obj ) throws NamingException
  {
    getContext().bind( name, obj );
  }

  public void rebind( Name name, Object obj ) throws NamingException
  {
    getContext().rebind( name, obj );
  }

  public void rebind( String name, Object obj ) throws NamingException
  {
    getContext().rebind( name, obj );
  }

  public void unbind( Name name ) throws NamingException
  {
    getContext().unbind( name );
  }

  public void unbind( String name ) throws NamingException
  {
    getContext().unbind( name );
  }

  public void rename( Name oldName, Name newName ) throws NamingException
  {
    getContext().rename( oldName, newName );
  }

  public void rename( String oldName, String newName ) throws NamingException
  {
    getContext().rename( oldName, newName );
  }

  public NamingEnumeration list( Name name ) throws NamingException
  {
    // The enumeration comes straight from the target, so its elements are not filtered by this
    // class.
    return getContext().list( name );
  }

  public NamingEnumeration list( String name ) throws NamingException
  {
    return getContext().list( name );
  }

  public NamingEnumeration listBindings( Name name ) throws NamingException
  {
    return getContext().listBindings( name );
  }

  public NamingEnumeration listBindings( String name ) throws NamingException
  {
    return getContext().listBindings( name );
  }

  public void destroySubcontext( Name name ) throws NamingException
  {
    getContext().destroySubcontext( name );
  }

  public void destroySubcontext( String name ) throws NamingException
  {
    getContext().destroySubcontext( name );
  }

  public Context createSubcontext( Name name ) throws NamingException
  {
    // The new subcontext is returned unwrapped, so calls made on it bypass any checks a subclass
    // adds here.
    return getContext().createSubcontext( name );
  }

  public Context createSubcontext( String name ) throws NamingException
  {
    return getContext().createSubcontext( name );
  }

  public Object lookupLink( Name name ) throws NamingException
  {
    return getContext().lookupLink( name );
  }

  public Object lookupLink( String name ) throws NamingException
  {
    return getContext().lookupLink( name );
  }

  public NameParser getNameParser( Name name ) throws NamingException
  {
    return getContext().getNameParser( name );
  }

  public NameParser getNameParser( String name ) throws NamingException
  {
    return getContext().getNameParser( name );
  }

  public Name composeName( Name name, Name prefix ) throws NamingException
  {
    return getContext().composeName( name, prefix );
  }

  public String composeName( String name, String prefix ) throws NamingException
  {
    return getContext().composeName( name, prefix );
  }

  public Object addToEnvironment( String propName, Object propVal ) throws NamingException
  {
    return getContext().addToEnvironment( propName, propVal );
  }

  public Object removeFromEnvironment( String propName ) throws NamingException
  {
    return getContext().removeFromEnvironment( propName );
  }

  public Hashtable getEnvironment() throws NamingException
  {
    // This class makes no copy of its own, so the caller gets exactly what the target returns.
    return getContext().getEnvironment();
  }

  public void close() throws NamingException
  {
    // Closes the target itself, not just this wrapper, so anyone else sharing that context loses
    // it too.
    getContext().close();
  }

  public String getNameInNamespace() throws NamingException
  {
    // Reports the target's name, so a wrapper never shows a name of its own.
    return getContext().getNameInNamespace();
  }
}
