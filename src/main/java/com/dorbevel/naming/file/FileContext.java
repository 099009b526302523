package com.dorbevel.naming.file;

import com.dorbevel.io.IOUtils;
import com.dorbevel.io.LastModifiedContainer;
import com.dorbevel.naming.AwareSubContext;
import com.dorbevel.naming.FlatContext;
import com.dorbevel.naming.MapNamingEnumeration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NotContextException;

/**
 * A directory as a context: names are paths below it, files are bindings and directories
 * sub-contexts. A file is looked up as its File; files are written from byte arrays or strings.
 * The subclasses read and write the content instead.
 */
public class FileContext extends FlatContext implements LastModifiedContainer
{
  protected File file;

  public FileContext( File file, Hashtable environment )
  {
    this.file = file;
    this.environment = environment;
  }

  public File getFile()
  {
    return file;
  }

  /**
   * The value a file is looked up as.
   */
  protected Object getObject( File f ) throws IOException, NamingException
  {
    return f;
  }

  /**
   * Listings name this class for files, the class getObject returns.
   */
  protected String getObjectClassName()
  {
    return File.class.getName();
  }

  protected void writeObject( File f, Object obj ) throws IOException, NamingException
  {
    write( f, getBytes( obj ) );
  }

  /**
   * The bytes to store for a byte array or a string (in the platform charset); other objects
   * cannot be stored as content.
   */
  public static byte[] getBytes( Object obj ) throws NamingException
  {
    if( obj instanceof byte[] )
      return (byte[]) obj;
    else if( obj instanceof String )
      return ( (String) obj ).getBytes();
    else
      throw new NamingException( "Bound objects must be of type byte[] (not "
                                 + obj.getClass().getName() + ")" );
  }

  /**
   * Writes the bytes as the whole content of f, making missing directories first.
   */
  protected static void write( File f, byte[] b ) throws IOException
  {
    IOUtils.makePath( f );
    OutputStream out = new FileOutputStream( f );
    try
    {
      out.write( b );
    }
    finally
    {
      out.close();
    }
  }

  private File resolve( String name )
  {
    return name.equals( "" ) ? file : new File( file, name );
  }

  public Object lookup( String name ) throws NamingException
  {
    if( name.equals( "" ) )
      return this;

    File f = resolve( name );

    if( f.isDirectory() )
      return new AwareSubContext( this, name );
    if( !f.exists() )
      throw new NameNotFoundException( name );

    try
    {
      return getObject( f );
    }
    catch( IOException e )
    {
      throw new NamingException( "IO Error: " + e.getMessage() );
    }
  }

  public void bind( String name, Object obj ) throws NamingException
  {
    if( resolve( name ).exists() )
      throw new NameAlreadyBoundException( name );
    rebind( name, obj );
  }

  public void rebind( String name, Object obj ) throws NamingException
  {
    File f = resolve( name );

    if( f.isDirectory() )
      throw new NameAlreadyBoundException( name + " is a directory" );

    try
    {
      writeObject( f, obj );
    }
    catch( IOException e )
    {
      throw new NamingException( "IO Error: " + e.getMessage() );
    }
  }

  /**
   * A name that is not bound is ignored.
   */
  public void unbind( String name ) throws NamingException
  {
    File f = resolve( name );

    if( f.exists() && !f.delete() )
      throw new NamingException( "Could not remove " + f );
  }

  public void rename( String oldName, String newName ) throws NamingException
  {
    File from = resolve( oldName );
    File to = resolve( newName );

    if( !from.exists() )
      throw new NameNotFoundException( oldName );
    if( to.exists() )
      throw new NameAlreadyBoundException( newName );

    IOUtils.makePath( to );
    if( !from.renameTo( to ) )
      throw new NamingException( "Could not rename " + from + " to " + to );
  }

  public Context createSubcontext( String name ) throws NamingException
  {
    File f = resolve( name );

    if( f.exists() )
      throw new NameAlreadyBoundException( name );
    if( !f.mkdirs() )
      throw new NamingException( "Could not create " + f );

    return new AwareSubContext( this, name );
  }

  /**
   * Removes the directory with all its content. A name that is not bound is ignored.
   */
  public void destroySubcontext( String name ) throws NamingException
  {
    File f = resolve( name );

    if( !f.exists() )
      return;
    if( !f.isDirectory() )
      throw new NotContextException( name );

    delete( f );
  }

  private static void delete( File f ) throws NamingException
  {
    File[] children = f.listFiles();

    if( children != null )
      for( int i = 0; i < children.length; i++ )
        delete( children[i] );

    if( !f.delete() )
      throw new NamingException( "Could not remove " + f );
  }

  public NamingEnumeration list( String name ) throws NamingException
  {
    return list( name, false );
  }

  public NamingEnumeration listBindings( String name ) throws NamingException
  {
    return list( name, true );
  }

  private NamingEnumeration list( String name, boolean bindings ) throws NamingException
  {
    File dir = resolve( name );

    if( !dir.exists() )
      throw new NameNotFoundException( name );

    File[] children = dir.listFiles();

    if( children == null )
      throw new NotContextException( name );

    String prefix = name.equals( "" ) || name.endsWith( "/" ) ? name : name + "/";
    Map map = new HashMap();

    for( int i = 0; i < children.length; i++ )
    {
      String child = children[i].getName();
      String className = children[i].isDirectory() ? Context.class.getName()
                                                   : getObjectClassName();

      if( bindings )
        map.put( child, new Object[] { className, lookup( prefix + child ) } );
      else
        map.put( child, className );
    }

    return new MapNamingEnumeration( map, bindings );
  }

  /**
   * 0 for a file that does not exist.
   */
  public long getLastModified( String name )
  {
    return resolve( name ).lastModified();
  }

  public boolean setLastModified( String name, long time )
  {
    return resolve( name ).setLastModified( time );
  }

  public String getNameInNamespace()
  {
    return file.getPath();
  }

  /**
   * Equal when both are over the same directory, as cache keys need.
   */
  public boolean equals( Object obj )
  {
    return obj instanceof FileContext && ( (FileContext) obj ).file.equals( file );
  }

  public int hashCode()
  {
    return file.hashCode();
  }

  public String toString()
  {
    return file.getPath();
  }
}
