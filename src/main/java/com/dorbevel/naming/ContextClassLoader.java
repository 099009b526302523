package com.dorbevel.naming;

import com.dorbevel.naming.archive.ContentArchiveContext;
import com.dorbevel.util.ByteString;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.security.SecureClassLoader;
import java.security.cert.Certificate;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingException;

/**
 * Class loader over a list of contexts: a class a.b.C is the entry "a/b/C.class" of the first
 * context that holds it, after the parent had no such class. The subclasses check the class bytes
 * (verifyClass) and may compile missing or outdated classes (foundHook, notFoundHook).
 */
public class ContextClassLoader extends SecureClassLoader
{
  /**
   * In search order; null while no context was given or added.
   */
  protected ContextLocation[] locations;

  /**
   * Package names (e.g. "com.foo") whose classes are never taken from the contexts, only from the
   * parent.
   */
  protected List additionallyRestrictedPackages;

  protected ProtectionDomain protectionDomain;

  public ContextClassLoader( ClassLoader parent, Context[] contexts,
                             List additionallyRestrictedPackages,
                             ProtectionDomain protectionDomain )
  {
    super( parent );
    this.additionallyRestrictedPackages = additionallyRestrictedPackages;
    this.protectionDomain = protectionDomain;

    if( contexts != null )
    {
      locations = new ContextLocation[contexts.length];
      for( int i = 0; i < contexts.length; i++ )
        locations[i] = new ContextLocation( contexts[i], contexts[i], null );
    }
  }

  /**
   * Appends a context to search after the present ones.
   */
  public synchronized void addContext( Context context, Context sourceContext,
                                       ProtectionDomain protectionDomain )
  {
    ContextLocation location = new ContextLocation( context, sourceContext, protectionDomain );

    if( locations == null )
    {
      locations = new ContextLocation[] { location };
    }
    else
    {
      ContextLocation[] newLocations = new ContextLocation[locations.length + 1];
      System.arraycopy( locations, 0, newLocations, 0, locations.length );
      newLocations[locations.length] = location;
      locations = newLocations;
    }
  }

  public synchronized boolean containsContexts()
  {
    return locations != null && locations.length > 0;
  }

  public synchronized Context[] getContexts()
  {
    if( locations == null )
      return new Context[0];

    Context[] contexts = new Context[locations.length];
    for( int i = 0; i < locations.length; i++ )
      contexts[i] = locations[i].context;
    return contexts;
  }

  /**
   * Appends the files behind the contexts to a class path, separated by the path separator;
   * contexts with no file behind them are left out. With includeParents the paths of parent
   * ContextClassLoaders come first.
   */
  public void appendClasspaths( StringBuffer s, boolean includeParents )
  {
    if( includeParents && getParent() instanceof ContextClassLoader )
      ( (ContextClassLoader) getParent() ).appendClasspaths( s, true );

    Context[] contexts = getContexts();

    for( int i = 0; i < contexts.length; i++ )
    {
      File file = ContextUtils.getFile( contexts[i], false );

      if( file != null )
      {
        if( s.length() > 0 && s.charAt( s.length() - 1 ) != File.pathSeparatorChar )
          s.append( File.pathSeparatorChar );
        s.append( file.getPath() );
      }
    }
  }

  /**
   * Writes the contexts back, such as archives that classes were compiled into.
   */
  public void flushCache()
  {
    Context[] contexts = getContexts();

    for( int i = 0; i < contexts.length; i++ )
    {
      try
      {
        ContextUtils.flush( contexts[i] );
      }
      catch( IOException e )
      {
        System.err.println( "Error writing " + contexts[i] + ": " + e.getMessage() );
      }
    }
  }

  /**
   * Closes the contexts and forgets them; classes already loaded stay usable.
   */
  public synchronized void clean()
  {
    if( locations != null )
    {
      for( int i = 0; i < locations.length; i++ )
      {
        try
        {
          locations[i].context.close();
        }
        catch( NamingException e )
        {
          // the context is dropped anyway
        }
      }
    }
    locations = null;
  }

  protected Class findClass( String name ) throws ClassNotFoundException
  {
    if( isRestricted( name ) )
      throw new ClassNotFoundException( name + " (restricted package)" );

    String path = name.replace( '.', '/' ).concat( ".class" );
    ContextLocation[] searched;

    synchronized( this )
    {
      searched = locations;
    }

    if( searched != null )
    {
      for( int i = 0; i < searched.length; i++ )
      {
        ByteString data = read( searched[i].context, path );

        if( data != null )
        {
          // A hook that rebuilt the class has new bytes to read.
          if( foundHook( searched[i], name ) )
            data = read( searched[i].context, path );
          if( data != null )
            return define( name, path, data, searched[i] );
        }
      }

      for( int i = 0; i < searched.length; i++ )
      {
        if( notFoundHook( searched[i], name ) )
        {
          ByteString data = read( searched[i].context, path );
          if( data != null )
            return define( name, path, data, searched[i] );
        }
      }
    }

    throw new ClassNotFoundException( name );
  }

  /**
   * A resource in a directory context is a file: URL, one in an archive file a jar: URL. Contexts
   * with no file behind them have no URL for their entries.
   */
  protected URL findResource( String name )
  {
    Context[] contexts = getContexts();

    for( int i = 0; i < contexts.length; i++ )
    {
      try
      {
        File file = ContextUtils.getFile( contexts[i], false );

        if( file == null )
          continue;

        if( file.isDirectory() )
        {
          File resource = new File( file, name );
          if( resource.isFile() )
            return resource.toURI().toURL();
        }
        else if( read( contexts[i], name ) != null )
        {
          return new URL( "jar:" + file.toURI() + "!/" + name );
        }
      }
      catch( IOException e )
      {
        // try the next context
      }
    }

    return null;
  }

  /**
   * Checks the bytes of a class before it is defined; this loader accepts every class.
   */
  protected void verifyClass( String name, byte[] data, int offset, int length )
    throws IOException
  {
  }

  /**
   * Called when the class was found in location; true when the hook rebuilt it.
   */
  protected boolean foundHook( ContextLocation location, String className )
  {
    return false;
  }

  /**
   * Called for each location when no context had the class; true when location now holds it.
   */
  protected boolean notFoundHook( ContextLocation location, String className )
  {
    return false;
  }

  private boolean isRestricted( String className )
  {
    if( additionallyRestrictedPackages == null )
      return false;

    for( int i = 0; i < additionallyRestrictedPackages.size(); i++ )
    {
      String pkg = (String) additionallyRestrictedPackages.get( i );

      if( className.startsWith( pkg.endsWith( "." ) ? pkg : pkg + "." ) )
        return true;
    }
    return false;
  }

  /**
   * The content of the entry, or null when the context does not hold it as bytes.
   */
  private static ByteString read( Context context, String path )
  {
    try
    {
      return ContextUtils.lookupString( new Context[] { context }, path );
    }
    catch( NamingException e )
    {
      return null;
    }
  }

  private Class define( String name, String path, ByteString data, ContextLocation location )
    throws ClassNotFoundException
  {
    try
    {
      verifyClass( name, data.data, data.offset, data.length );
    }
    catch( IOException e )
    {
      throw new ClassNotFoundException( name, e );
    }

    ProtectionDomain pd = location.protectionDomain != null ? location.protectionDomain
                                                            : protectionDomain;
    if( pd != null )
      return defineClass( name, data.data, data.offset, data.length, pd );

    // Without a domain the class gets the code source of its context, signers included, and the
    // permissions getPermissions grants to it.
    URL url = null;
    try
    {
      url = ContextUtils.getURL( location.context, false );
    }
    catch( IOException e )
    {
      // no location known
    }

    Certificate[] certs = null;
    if( location.context instanceof ContentArchiveContext )
      certs = ( (ContentArchiveContext) location.context ).getCerts( path );

    return defineClass( name, data.data, data.offset, data.length, new CodeSource( url, certs ) );
  }
}
