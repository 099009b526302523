package com.dorbevel.naming;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.naming.Context;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/**
 * A context shown in the JNDI browser under a name. Changes made through it, and reset() after
 * changes made on the context directly, tell the listeners to read the content again.
 */
public class ContextContainer
{
  private Context context;
  private String name;
  private PropertyChangeSupport listeners = new PropertyChangeSupport( this );

  public ContextContainer( Context context, String name )
  {
    this.context = context;
    this.name = name;
  }

  public Context getContext()
  {
    return context;
  }

  /**
   * The name this context is bound under in its parent.
   */
  public String getDisplayName()
  {
    return name;
  }

  public void addPropertyChangeListener( PropertyChangeListener listener )
  {
    listeners.addPropertyChangeListener( listener );
  }

  public void reset()
  {
    listeners.firePropertyChange( "content", null, null );
  }

  /**
   * The sorted names of the sub-contexts.
   */
  public List getSubContexts() throws NamingException
  {
    return getNames( true );
  }

  /**
   * The sorted names of the other bindings.
   */
  public List getValues() throws NamingException
  {
    return getNames( false );
  }

  public Object lookup( String name ) throws NamingException
  {
    return context.lookup( name );
  }

  public void bind( String name, Object value ) throws NamingException
  {
    context.bind( name, value );
    reset();
  }

  public void rebind( String name, Object value ) throws NamingException
  {
    context.rebind( name, value );
    reset();
  }

  public void unbind( String name ) throws NamingException
  {
    context.unbind( name );
    reset();
  }

  private List getNames( boolean contexts ) throws NamingException
  {
    List names = new ArrayList();
    NamingEnumeration e = context.list( "" );

    while( e.hasMore() )
    {
      NameClassPair pair = (NameClassPair) e.next();

      if( isContextClass( pair.getClassName() ) == contexts )
        names.add( pair.getName() );
    }
    Collections.sort( names );
    return names;
  }

  private static boolean isContextClass( String className )
  {
    if( Context.class.getName().equals( className ) )
      return true;

    try
    {
      return Context.class.isAssignableFrom(
        Class.forName( className, false, ContextContainer.class.getClassLoader() ) );
    }
    catch( ClassNotFoundException e )
    {
      return false;
    }
  }
}
