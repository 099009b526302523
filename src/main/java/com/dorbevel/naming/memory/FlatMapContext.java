package com.dorbevel.naming.memory;

import com.dorbevel.naming.FlatContext;
import com.dorbevel.naming.SubContext;

import java.util.Iterator;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NotContextException;

import oracle.appserver.naming.BindingsEnumeration;

/**
 * A context over a map whose keys are whole names ("a/b/c"). A name with keys below it ("a",
 * "a/b") is a sub-context, and a name below a key bound to a context is looked up in that context:
 * with "env" bound to a context, "env/x" is its "x".
 */
public class FlatMapContext extends FlatContext
{
  private Map map;

  public FlatMapContext( Map map )
  {
    this.map = map;
  }

  public Object lookup( String name ) throws NamingException
  {
    if( name.equals( "" ) )
      return this;
    // A sub-context looks itself up with a trailing '/'.
    if( name.endsWith( "/" ) )
      return lookup( name.substring( 0, name.length() - 1 ) );

    Context context = null;
    int i;

    synchronized( map )
    {
      if( map.containsKey( name ) )
        return map.get( name );

      // The longest leading part bound to a context resolves the rest.
      for( i = name.lastIndexOf( '/' ); i > 0; i = name.lastIndexOf( '/', i - 1 ) )
      {
        Object value = map.get( name.substring( 0, i ) );

        if( value instanceof Context )
        {
          context = (Context) value;
          break;
        }
      }

      if( context == null && hasKeysBelow( name ) )
        return new SubContext( this, name );
    }

    if( context != null )
      return context.lookup( name.substring( i + 1 ) );

    throw new NameNotFoundException( name );
  }

  private boolean hasKeysBelow( String name )
  {
    String prefix = name + "/";

    for( Iterator i = map.keySet().iterator(); i.hasNext(); )
      if( i.next().toString().startsWith( prefix ) )
        return true;

    return false;
  }

  public void bind( String name, Object obj ) throws NamingException
  {
    synchronized( map )
    {
      if( map.containsKey( name ) )
        throw new NameAlreadyBoundException( name );
      rebind( name, obj );
    }
  }

  public void rebind( String name, Object obj ) throws NamingException
  {
    if( name.equals( "" ) )
      throw new InvalidNameException( "Cannot bind empty name" );

    synchronized( map )
    {
      map.put( name, obj );
    }
  }

  public void unbind( String name ) throws NamingException
  {
    synchronized( map )
    {
      map.remove( name );
    }
  }

  public void rename( String oldName, String newName ) throws NamingException
  {
    synchronized( map )
    {
      if( !map.containsKey( oldName ) )
        throw new NameNotFoundException( oldName );
      bind( newName, map.get( oldName ) );
      map.remove( oldName );
    }
  }

  public NamingEnumeration list( String name ) throws NamingException
  {
    Context context = getListedContext( name );

    if( context != null )
      return context.list( "" );
    return BindingsEnumeration.list( name, map );
  }

  public NamingEnumeration listBindings( String name ) throws NamingException
  {
    Context context = getListedContext( name );

    if( context != null )
      return context.listBindings( "" );
    return BindingsEnumeration.listBindings( this, name, map );
  }

  /**
   * The context that lists name, or null when this map lists it itself.
   */
  private Context getListedContext( String name ) throws NamingException
  {
    if( name.equals( "" ) )
      return null;

    synchronized( map )
    {
      if( !map.containsKey( name ) && hasKeysBelow( name ) )
        return null;
    }

    Object value = lookup( name );

    if( value instanceof Context )
      return (Context) value;
    else
      throw new NotContextException( name + " is not a context and cannot be listed" );
  }

  public String getNameInNamespace()
  {
    return "";
  }
}
