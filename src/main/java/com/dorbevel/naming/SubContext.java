/*
 * Presents one directory of another context as a context of its own by prefixing every name with a
 * root path and delegating to the wrapped context. The constructor makes the root end in "/", so
 * concat yields "root/name", and getPath, list, listBindings and toString strip that trailing
 * slash again. lookup remembers the last name instance and its prefixed form under the object's
 * lock. Environment changes are ignored and close does nothing, while getEnvironment returns the
 * wrapped context's environment.
 */
package com.dorbevel.naming;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/**
 * A bindable entity which is a subdirectory of a context. Used for
 * binding subdirectories as a unit.
 */
public class SubContext extends FlatContext implements RelativeContext
{
  protected String root;
  protected Context context;

  private String  previousLookup;
  private String  previousResult;

  public SubContext( Context _context,
                      String _root)
  {
    context = _context;
    root = _root;

    // Example: root "lib" becomes "lib/", so lookup("a.jar") resolves to "lib/a.jar" in the
    // wrapped context.
    if( ! _root.endsWith( "/" ) )
      root += "/";
  }

  public String getPath()
  {
    // Example: root "lib/" yields "lib".
    return root.substring( 0, root.length() - 1 );
  }

  public String getNameInNamespace()
  {
    return toString();
  }

  public Object lookup (String name) throws NamingException
  {
    // reuse the resolved path when the same name instance is looked up again
    synchronized ( this )
    {
      // The comparison is by reference, so only the very same String instance passed again reuses
      // the cached result; an equal but distinct string recomputes it. Both fields are updated
      // inside one lock, so a caller never pairs one name with another name's result.
      if ( name == previousLookup )
      {
        name = previousResult;
      }
      else
      {
        previousLookup = name;
        name = root.concat( name );
        previousResult = name;
      }
    }

    // The delegated lookup runs outside the lock.
    return context.lookup(name);
  }

  public void rebind(String name,
                     Object obj) throws NamingException
  {
    context.rebind(root.concat(name), obj);
  }

  public void unbind(String name) throws NamingException
  {
    context.unbind(root.concat(name));
  }

  public void bind(String name,
                   Object obj) throws NamingException
  {
    context.bind(root.concat(name), obj);
  }

  public Context getContext()
  {
    return context;
  }

  public void rename (String oldname, String newname) throws NamingException
  {
    context.rename (root.concat(oldname), root.concat(newname));
  }

  public NamingEnumeration list(String name) throws NamingException
  {
    // An empty name lists the directory itself; root.concat("") would keep the trailing slash
    // ("lib/"), so the slash is stripped to "lib".
    if( name.equals( "" ) )
      return context.list( root.substring( 0, root.length() - 1 ) );
    else
      return context.list( root.concat(name) );
  }

  public NamingEnumeration listBindings(String name) throws NamingException
  {
    if( name.equals( "" ) )
      return context.listBindings( root.substring( 0, root.length() - 1 ) );
    else
      return context.listBindings( root.concat(name) );
  }

  public synchronized void destroySubcontext(String name)
    throws NamingException
  {
    context.destroySubcontext( root.concat(name) );
  }

  public synchronized Context createSubcontext(String name)
                                   throws NamingException
  {
    return context.createSubcontext( root.concat(name) );
  }

  public synchronized Object lookupLink(String name) throws NamingException
  {
    return context.lookupLink( root.concat(name) );
  }

  public Object addToEnvironment(String propName,
                                Object propVal) throws NamingException
  {
    // Returns null and leaves every environment unchanged.
    return null;
  }

  public Object removeFromEnvironment(String propName)
    throws NamingException
  {
    return null;
  }

  public Hashtable getEnvironment() throws NamingException
  {
    return context.getEnvironment ();
  }

  public void close ()
  {
    return;
  }

  public String toString()
  {
    return context + "/" + root.substring( 0, root.length() - 1 );
  }

  public Context getRelative (String name)
  throws NamingException
  {
    // Returns null when the wrapped context cannot resolve relative names.
    if (context instanceof RelativeContext)
    {
      return ((RelativeContext)context).getRelative( root.concat(name) );
    }
    else
    {
      return null;
    }
  }
}
