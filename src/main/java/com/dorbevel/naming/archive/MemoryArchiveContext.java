package com.dorbevel.naming.archive;

import com.dorbevel.io.IOUtils;
import com.dorbevel.io.LastModifiedContainer;
import com.dorbevel.naming.AwareSubContext;
import com.dorbevel.naming.ContextUtils;
import com.dorbevel.naming.FlatContext;
import com.dorbevel.naming.file.FileContext;
import com.dorbevel.util.ByteString;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.naming.Context;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

import oracle.appserver.naming.BindingsEnumeration;

/**
 * A zip archive held in memory, read from the entry name of its parent context (a file in a
 * directory, or an archive inside another archive). Entries are looked up as byte arrays and
 * directories as sub-contexts. Changes are written back to the parent as the new archive bytes by
 * save(), at once with autoflush, else on flush or close.
 */
public class MemoryArchiveContext extends FlatContext
{
  private Context parent;
  private String name;
  private boolean autoFlush;

  /**
   * The first content, used instead of the parent's until the archive is loaded.
   */
  private byte[] data;
  private int offset;
  private int length;

  /**
   * Entry name (directories without the trailing '/') to byte[] for files, or to the sub-context
   * for directories; null until loaded.
   */
  private Map entries;
  private boolean changed;

  /**
   * The parent's modification time of the archive when it was read or written; 0 if unknown.
   */
  private long parentModified;

  /**
   * With null data the archive is read from the parent on first use; an archive the parent does
   * not hold starts empty.
   */
  public MemoryArchiveContext( Context parent, String name, byte[] data, int offset, int length,
                               boolean autoFlush )
    throws NamingException, IOException
  {
    this.parent = parent;
    this.name = name;
    this.data = data;
    this.offset = offset;
    this.length = length;
    this.autoFlush = autoFlush;
    parentModified = getParentModified();
  }

  public Context getParent()
  {
    return parent;
  }

  public String getName()
  {
    return name;
  }

  public boolean getAutoFlush()
  {
    return autoFlush;
  }

  public void setAutoFlush( boolean autoFlush )
  {
    this.autoFlush = autoFlush;
  }

  private long getParentModified() throws IOException
  {
    if( parent instanceof LastModifiedContainer )
      return ( (LastModifiedContainer) parent ).getLastModified( name );
    else
      return 0;
  }

  /**
   * False once the parent holds a newer archive than the one read or written here.
   */
  public synchronized boolean isUpToDate()
  {
    try
    {
      return getParentModified() == parentModified;
    }
    catch( IOException e )
    {
      return false;
    }
  }

  /**
   * Drops the content, unsaved changes included; the next use reads the parent's archive.
   */
  public synchronized void unload()
  {
    entries = null;
    data = null;
    changed = false;
  }

  private synchronized Map load() throws NamingException
  {
    if( entries != null )
      return entries;

    try
    {
      ByteString content;

      if( data != null )
      {
        content = new ByteString( data, offset, length );
        data = null;
      }
      else
      {
        try
        {
          content = ContextUtils.lookupString( new Context[] { parent }, name );
        }
        catch( NameNotFoundException e )
        {
          content = new ByteString( new byte[0] );
        }
        parentModified = getParentModified();
      }

      Map read = new LinkedHashMap();
      ZipInputStream in = new ZipInputStream(
        new ByteArrayInputStream( content.data, content.offset, content.length ) );
      ZipEntry entry;

      while( ( entry = in.getNextEntry() ) != null )
      {
        String entryName = entry.getName();

        if( entry.isDirectory() )
        {
          entryName = entryName.substring( 0, entryName.length() - 1 );
          read.put( entryName, new AwareSubContext( this, entryName ) );
        }
        else
          read.put( entryName, IOUtils.getContent( in ) );
      }
      in.close();

      entries = read;
      return entries;
    }
    catch( IOException e )
    {
      throw new NamingException( "IO Error reading " + name + ": " + e.getMessage() );
    }
  }

  /**
   * The content of an entry without copying it, or null when there is no such file entry.
   */
  public synchronized ByteString lookupString( String entryName ) throws NamingException
  {
    Object value = load().get( entryName );

    return value instanceof byte[] ? new ByteString( (byte[]) value ) : null;
  }

  public synchronized Object lookup( String entryName ) throws NamingException
  {
    if( entryName.equals( "" ) )
      return this;
    // A sub-context looks itself up with a trailing '/'.
    if( entryName.endsWith( "/" ) )
      return lookup( entryName.substring( 0, entryName.length() - 1 ) );

    Object value = load().get( entryName );

    if( value != null )
      return value;
    // A directory may have no entry of its own, only entries below it.
    if( hasEntriesBelow( entryName ) )
      return new AwareSubContext( this, entryName );

    throw new NameNotFoundException( entryName );
  }

  private boolean hasEntriesBelow( String entryName ) throws NamingException
  {
    String prefix = entryName + "/";

    for( Iterator i = load().keySet().iterator(); i.hasNext(); )
      if( ( (String) i.next() ).startsWith( prefix ) )
        return true;

    return false;
  }

  private boolean exists( String entryName ) throws NamingException
  {
    return load().containsKey( entryName ) || hasEntriesBelow( entryName );
  }

  public synchronized void bind( String entryName, Object obj ) throws NamingException
  {
    if( exists( entryName ) )
      throw new NameAlreadyBoundException( entryName );
    rebind( entryName, obj );
  }

  /**
   * Takes byte arrays and strings (their bytes in the platform charset).
   */
  public synchronized void rebind( String entryName, Object obj ) throws NamingException
  {
    load().put( entryName, FileContext.getBytes( obj ) );
    changed();
  }

  public synchronized void unbind( String entryName ) throws NamingException
  {
    if( load().remove( entryName ) != null )
      changed();
  }

  /**
   * Moves an entry, or a directory with everything below it.
   */
  public synchronized void rename( String oldName, String newName ) throws NamingException
  {
    if( !exists( oldName ) )
      throw new NameNotFoundException( oldName );
    if( exists( newName ) )
      throw new NameAlreadyBoundException( newName );

    Map map = load();
    List names = getNamesAt( oldName );

    for( int i = 0; i < names.size(); i++ )
    {
      String entryName = (String) names.get( i );
      String moved = newName + entryName.substring( oldName.length() );
      Object value = map.remove( entryName );

      if( value instanceof Context )
        value = new AwareSubContext( this, moved );
      map.put( moved, value );
    }
    changed();
  }

  /**
   * The name itself, if it is an entry, and all entries below it.
   */
  private List getNamesAt( String entryName ) throws NamingException
  {
    List names = new ArrayList();
    String prefix = entryName + "/";

    for( Iterator i = load().keySet().iterator(); i.hasNext(); )
    {
      String key = (String) i.next();

      if( key.equals( entryName ) || key.startsWith( prefix ) )
        names.add( key );
    }
    return names;
  }

  public synchronized Context createSubcontext( String entryName ) throws NamingException
  {
    if( exists( entryName ) )
      throw new NameAlreadyBoundException( entryName );

    Context context = new AwareSubContext( this, entryName );
    load().put( entryName, context );
    changed();
    return context;
  }

  /**
   * Removes the directory with all its entries.
   */
  public synchronized void destroySubcontext( String entryName ) throws NamingException
  {
    List names = getNamesAt( entryName );

    for( int i = 0; i < names.size(); i++ )
      entries.remove( names.get( i ) );
    if( names.size() > 0 )
      changed();
  }

  public synchronized NamingEnumeration list( String entryName ) throws NamingException
  {
    return BindingsEnumeration.list( entryName, load() );
  }

  public synchronized NamingEnumeration listBindings( String entryName ) throws NamingException
  {
    return BindingsEnumeration.listBindings( this, entryName, load() );
  }

  private void changed() throws NamingException
  {
    changed = true;
    if( autoFlush )
      save();
  }

  /**
   * Writes the archive to the parent if it was changed.
   */
  public synchronized void save() throws NamingException
  {
    if( !changed )
      return;

    try
    {
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      ZipOutputStream out = new ZipOutputStream( bout );

      for( Iterator i = entries.entrySet().iterator(); i.hasNext(); )
      {
        Map.Entry entry = (Map.Entry) i.next();

        if( entry.getValue() instanceof byte[] )
        {
          out.putNextEntry( new ZipEntry( (String) entry.getKey() ) );
          out.write( (byte[]) entry.getValue() );
        }
        else
          out.putNextEntry( new ZipEntry( entry.getKey() + "/" ) );
        out.closeEntry();
      }
      out.close();

      parent.rebind( name, bout.toByteArray() );
      changed = false;
      parentModified = getParentModified();
    }
    catch( IOException e )
    {
      throw new NamingException( "IO Error writing " + name + ": " + e.getMessage() );
    }
  }

  public void flush() throws NamingException
  {
    save();
  }

  public void close() throws NamingException
  {
    save();
  }

  public String getNameInNamespace()
  {
    return name;
  }

  /**
   * Equal when both are the same entry of equal parents, as cache keys need.
   */
  public boolean equals( Object obj )
  {
    if( !( obj instanceof MemoryArchiveContext ) )
      return false;

    MemoryArchiveContext other = (MemoryArchiveContext) obj;
    return name.equals( other.name )
      && ( parent == null ? other.parent == null : parent.equals( other.parent ) );
  }

  public int hashCode()
  {
    return name.hashCode() ^ ( parent == null ? 0 : parent.hashCode() );
  }

  public String toString()
  {
    return parent + "/" + name + " archive";
  }
}
