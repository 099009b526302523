package com.dorbevel.naming.archive;

import com.dorbevel.io.IOUtils;
import com.dorbevel.io.LastModifiedContainer;
import com.dorbevel.naming.AwareSubContext;
import com.dorbevel.naming.FlatContext;
import com.dorbevel.naming.RelativeContext;
import com.dorbevel.naming.file.ContentFileContext;
import com.dorbevel.naming.file.FileContext;
import com.dorbevel.naming.file.SerializableFileContext;
import com.dorbevel.util.LengthContainer;
import com.dorbevel.util.SystemUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipOutputStream;

import javax.naming.Context;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NotContextException;
import javax.naming.OperationNotSupportedException;

/**
 * Like a FileContext but with zip archive. All operations are rather slow
 * because the jar archive is completely rewritten.
 * <p>
 * The best result is achieved, if the context is in read mode. For write
 * operations, all objects in the context will be cached, so lots of
 * updates result in great memory consumption</p>
 */
public class ArchiveContext extends FlatContext 
    implements LastModifiedContainer, LengthContainer, RelativeContext
{
  /** 
   * Static object to remove an entry
   */
  private static final Object REMOVE_OBJECT = new Object();
  
  /** 
   * Static object to destroy a directory
   */
  private static final Object DESTROY_DIRECTORY = new Object();
  
  /** 
   * Static object to create a subdirectory
   */
  private static final byte[] BYTEARRAY_DIRECTORY = new byte[0];

  
  
  
  /**
   * Result codes of exists(): an entry with content is an object; an entry without content, or a
   * name only used as a path prefix, is a context.
   */
  private final static int EXISTS_NO        = 0;
  private final static int EXISTS_OBJECT    = 1;
  private final static int EXISTS_CONTEXT   = 2;
  
  
  
  
  
  /**
   * Here entries are cached, before the jar is rewritten.
   */
  protected Map newEntries;
  protected String deleteDirectory;
  
  // If we're in burstMode, we open the file on demand
  protected File file;
  
  private JarFile jarFile;
  /**
   * While true, endMode() without the hard flag does nothing, so changes stay cached and the jar
   * stays open until flush, close or a directory is destroyed.
   */
  protected boolean burstMode = true;
  
  /**
   * Maps the canonical archive file to weak references of every context opened on it, so
   * close(File) can reach them without keeping them alive.
   */
  private static HashMap allInstances = new HashMap();
  /**
   * Read once when the class loads; containsDirectory() logs every hit while it is set, and it is
   * set unless the property says otherwise.
   */
  private static final boolean  trace = SystemUtils.getSystemBoolean
    ("trace.contains.directory", true);

  
  
/*-----------------------------------------------------------------------------
 *
 *  CONSTRUCTOR:
 *
 *----------------------------------------------------------------------------*/

  public ArchiveContext (File f, boolean burst)
  {
    // Canonical paths let two names for the same archive share one registry key and compare equal.
    file = makeCanonical (f);
    
    // We do not implement burst mode any more!
    burstMode = true;
    register (this);
  }
  
  
/*-----------------------------------------------------------------------------
 *
 *  STATIC HELPER:
 *
 *----------------------------------------------------------------------------*/
  /**
   * A jar file could be mapped to the file system with more than one name.
   * This method tries to make the path canonical.
   */
  private static File makeCanonical (File f)
  {
    try
    {
      return f.getCanonicalFile ();
    }
    catch (IOException e)
    {
      System.out.println ("Conversion to canonical file failed: " 
              + e.getMessage ());
      // On failure the given path is kept, so this context may be registered under a different key
      // than another name for the same file.
      return f;
    }
  }
  
  
/*-----------------------------------------------------------------------------
 *
 *  STATIC HELPER:
 *
 *----------------------------------------------------------------------------*/
  /**
   * This method registers the ArchiveContext for file
   */
  private static synchronized void register (ArchiveContext ctx)
  {
    // Reuses the first slot whose context was collected; only if none is free does the array grow
    // by one, e.g. two live entries become three.
    int slot = -1;
    File  file = ctx.file;
    
    WeakReference[] refs = (WeakReference[]) allInstances.get (file);
    
    if (refs != null)
    {
      // Search for an empty slot in list:
      for (int i=0; i<refs.length; i++)
      {
        WeakReference ref = refs [i];
        Object  obj = ref.get ();

        // If we found an empty slot, jump out and work with that one
        if (obj == null)
        {
          slot = i;
          break;
        }
      }
      if (slot < 0)
      {
        // We found no empty slot. Let's append a slot:
        int len = refs.length;
        WeakReference[] newRefs = new WeakReference [len + 1];
        System.arraycopy (refs, 0, newRefs, 0, len);
        refs = newRefs;
        slot = len;
      }
    }
    else
    {
      // This is the first context for file (zip)
      slot = 0;
      refs = new WeakReference [1];
    }

    // Add entry to list:
    refs [slot] = new WeakReference (ctx);
    // Put back every time, because refs may be a new array.
    allInstances.put (file, refs);
  }
  
/*-----------------------------------------------------------------------------
 *
 *  STATIC HELPER:
 *
 *----------------------------------------------------------------------------*/
  public synchronized static boolean close (File file)
  {
    boolean result = false;
    // Canonicalized the same way as in the constructor, otherwise the registry key would not
    // match.
    file = makeCanonical (file);

    WeakReference[] refs = (WeakReference[]) allInstances.get (file);

    // If file has not been registered, we ignore the request...
    if (refs != null)
    {
      boolean    hadValue = false;
      boolean    didAllClose = true;
      
      for (int i=0; i<refs.length; i++)
      {
        WeakReference ref = refs [i];
        Object      obj = ref.get ();

        // We have a hit, try to close the context.
        if (obj != null)
        {
          hadValue = true;
          ArchiveContext ctx = (ArchiveContext) obj;
          try
          {
            ctx.close ();
          }
          catch (NamingException e)
          {
            didAllClose = false;
          }
        }
      }
      // If all references are dead, we remove the list of the
      // hash map. We won't need it any more:
      if (!hadValue)
      {
        // No live context is left, so the entry is dropped and the call returns false.
        allInstances.remove (file);
      }
      else
      {
        // True only if at least one live context existed and none failed to close.
        result = didAllClose;
      }
    }
    return result;
  }
  
  public File getFile ()
  {
    return file;
  }
  
  // Ignore any request to mess with burst mode...
  public synchronized void setBurstMode (boolean b) throws NamingException
  {
  }
  
  
  /**
   * Returns the path of the archive file this context acts on.
   */
  public String getNameInNamespace () throws NamingException
  {
    if (file != null)
    {
      return file.getPath ();
    }
    else
    {
      return null;
    }
  }
  
  /**
   * Method for subclasses to read objects from archive
   */
  protected Object getObject (JarEntry entry) throws IOException, NamingException
  {
    return entry;
  }
  /**
   * Method for subclasses to write objects to archive
   */
  protected void writeObject (ZipOutputStream out, String entryName, Object obj)
    throws IOException, NamingException
  {
    JarEntry entry = new JarEntry (entryName);
    out.putNextEntry (entry);
    out.closeEntry ();
  }


//-----------------------------------------------------------------------------  
// Write Interface:
//-----------------------------------------------------------------------------  
  public void rebind (String usIn, Object obj) throws NamingException
  {
    // Null is rejected here because bind() with null and rebind set means removal.
    if (obj == null) throw new NullPointerException ("value");
    bind (usIn, obj, true);
  }
  
  
  public void unbind (String usIn) throws NamingException
  {
    // A null value is stored as the removal marker in the write map.
    bind (usIn, null, true);
  }
  

  public void bind (String usIn, Object obj) throws NamingException
  {
    if (obj == null) throw new NullPointerException ("value");
    bind (usIn, obj, false);
  }
  

  public JarFile getJar () throws IOException
  {    
    if (jarFile == null)
    {
      // Opened lazily and kept until endMode(true), flushCache() or close() closes it and clears
      // the field.
      jarFile = new JarFile (file);
    }
    
    return jarFile;
  }
  
  
  public Map getWriteMap ()
  {
    if (newEntries == null)
    {
      newEntries = new HashMap ();
    }
    
    return newEntries;
  }
  
  
  

  protected int exists (String name) throws IOException
  {
    // The archive does not even exist...
    if (!file.exists ())
    {
      // A missing archive holds nothing, so the first bind can create it on flush.
      return EXISTS_NO;
    }
    
    JarEntry entry = getJar ().getJarEntry (name);

    if (entry != null)
    {
      // Only a positive size counts as an object; size 0 and unknown size (-1) count as a context.
      return entry.getSize () > 0 ? EXISTS_OBJECT : EXISTS_CONTEXT;
    }
    else
    {
      // The trailing '/' keeps "a" from matching entries under "ab/".
      name = name + "/";
      Enumeration entries = getJar ().entries ();

      while (entries.hasMoreElements ())
      {
        entry = (JarEntry) entries.nextElement ();
        if (entry.getName ().startsWith (name))
        {
          return EXISTS_CONTEXT;
        }
      }
      return EXISTS_NO;
    }
  }


  
  public Object bind (String usIn, Object obj, boolean rebind)
    throws NamingException
  {
    try
    {
      int exists  = exists (usIn);
      if (newEntries != null && newEntries.containsKey (usIn))
      {
        Object pending = newEntries.get (usIn);
        exists = pending == REMOVE_OBJECT ? EXISTS_NO
          : pending == BYTEARRAY_DIRECTORY ? EXISTS_CONTEXT : EXISTS_OBJECT;
      }
      
      // The markers are compared by identity, so only the constants themselves trigger these
      // branches.
      if (obj == ArchiveContext.DESTROY_DIRECTORY)
      {
        if (exists == EXISTS_CONTEXT)
        {
          deleteDirectory = usIn;
          getWriteMap ();
          // Hard mode flushes pending changes and closes the jar even in burst mode.
          endMode (true);
          return null;
        }
        else
        if (exists == EXISTS_OBJECT)
        {
          throw new NotContextException (usIn);
        }
        else
        {
          throw new NameNotFoundException (usIn);
        }
      }
      else
      if (obj == BYTEARRAY_DIRECTORY && exists != EXISTS_NO)
      {
        throw new NameAlreadyBoundException (usIn);
      }
      else
      if (!rebind && exists != EXISTS_NO)
      {
        throw new NameAlreadyBoundException (usIn);
      }
      
      if (obj == null)
      {
        // The marker is needed because writeEntries() skips the old entry for every key in the
        // map; a removed name is then written nowhere.
        getWriteMap ().put (usIn, ArchiveContext.REMOVE_OBJECT);    
      }
      else
      {
        getWriteMap ().put (usIn, obj);    
      }
    }
    catch (IOException e)
    {
      throw new NamingException ("IO Error: " + e.getMessage ());
    }
    finally
    {
      // In burst mode this returns at once, leaving the change cached.
      endMode ();
    }
    
    if (obj == BYTEARRAY_DIRECTORY)
    {
      return new AwareSubContext (this, usIn);
    }
    else
    {
      return null;
    }
  }
  
  protected void endMode () throws NamingException
  {
    endMode (false);
  }
  
  protected void endMode (boolean hard) throws NamingException
  {
    if (burstMode && !hard)
    {
      return;
    }
    if (newEntries != null)
    {
      try
      {
        flushCache ();
      }
      catch (IOException e)
      {
        throw new NamingException ("IO Error: " + e.getMessage ());
      }
      finally
      {
        // Cleared even when the flush fails, so pending changes are lost rather than retried.
        newEntries = null;
      }
    }
    if (jarFile != null)
    {
      try
      {
        jarFile.close ();
        jarFile = null;
      }
      catch (IOException e)
      {
        // Cleared on failure too, so the next access reopens the archive.
        jarFile = null;
        throw new NamingException ("IO Error: " + e.getMessage ());
      }
    }
  }
  
  public synchronized void rename (String oldusIn, String newusIn) throws NamingException
  {
    byte[] content = null;
  }
  
  
  
  
  protected void writeEntries (ZipOutputStream out) 
    throws IOException, NamingException
  {
    // If the archive exists, we write out the unchanged entries:
    if (file.exists ())
    {
      Enumeration entries = getJar ().entries ();

      while (entries.hasMoreElements ())
      {
        JarEntry jarEntry = (JarEntry) entries.nextElement ();

        // Jump over all additions/deletions. They are covered below...
        if (getWriteMap ().containsKey (jarEntry.getName ())
            || isDeleted (jarEntry.getName ()))
        { 
          continue;
        }

        // Write each file separately.
        int size = (int) jarEntry.getSize ();
        // The field is set here because getJar() above opened it.
        InputStream in = jarFile.getInputStream (jarEntry);

        byte b [] = null;

        try
        {
        if (size > 0)
        {
          b = new byte [size];
          int  p = 0;
          
          // read() may return fewer bytes than asked, so it loops until the buffer is full or the
          // stream ends.
          while (p < size)
          {
            int restcount = b.length - p;
            int r = in.read (b, p, restcount);
            
            if (r < 0)
            {
              break;
            }
            else
            {
              p += r;
            }
          }
        }
        else
        {
          b = IOUtils.getContent (in);
        }
        }
        finally
        {
          in.close ();
        }
        
        // A fresh entry carries over only the name and the size, not the other header fields.
        JarEntry newEntry = new JarEntry (jarEntry.getName ());
        newEntry.setSize (b.length);
        out.putNextEntry (newEntry);
        out.write (b);
        out.flush ();
        
        out.closeEntry ();
      }
    }
    
    Iterator e = getWriteMap ().entrySet ().iterator ();

    // Write out the new content, skipping removed entries
    while (e.hasNext ())
    {
      Map.Entry entry = (Map.Entry) e.next ();
      String    usIndex = (String) entry.getKey ();
  

      if (entry.getValue () == ArchiveContext.REMOVE_OBJECT || isDeleted (usIndex)) continue;
      
      // We write a directory
      if (entry.getValue () == ArchiveContext.BYTEARRAY_DIRECTORY)
      {
        // A directory is written as its name plus '/' with no data.
        JarEntry jarEntry = new JarEntry 
          ((String) entry.getKey () + '/');
        out.putNextEntry (jarEntry);
        
        out.flush ();
        out.closeEntry ();
      }
      else
      {
        writeObject (out, usIndex, entry.getValue ());
      }
    }
  }

  private boolean isDeleted (String name)
  {
    return deleteDirectory != null && (name.equals (deleteDirectory)
      || name.startsWith (deleteDirectory + "/"));
  }

  // enter read mode (opens all needed streams)
  public void setReadMode () throws NamingException
  {
    try
    {
      // First close the file, if we need to write it:
      flushCache ();

      // flushCache() may have closed the jar, so it is reopened here.
      if (jarFile == null && burstMode)
        jarFile = new JarFile (file);
    }
    catch (IOException e)
    {
      throw new NamingException ("IO Error: " + e.getMessage ());
    }
  }

  /**
   * This is not part of the Context interface.
   * Just used, when a ArchiveContext is used directly.<br>
   * The lookup-operations also perform a flush of the archive before
   * reading.
   */
  public synchronized void flush () throws IOException, NamingException
  {
    flushCache ();
  }
  
  
  /**
   * Rewrites the archive with the cached changes, if there are any.
   */
  protected void flushCache ()
    throws IOException, NamingException
  {
    if (newEntries != null)
    {
      try
      {
        // The whole new archive is built in memory first, because the old jar is still being read
        // while writing.
        ByteArrayOutputStream bout = new ByteArrayOutputStream ();
        
        ZipOutputStream out = new ZipOutputStream (bout);

        // Write all the data, we want to keep AND the data we have in the
        // write-map:
        writeEntries (out);
        out.flush ();
        out.close ();

        byte bytes [] = bout.toByteArray ();

        // we now close the JAR file before overwriting it
        if (jarFile != null)
        {
          // The jar must be closed before the same file is overwritten.
          jarFile.close ();
          jarFile = null;
        }

        FileOutputStream fileout;

        fileout = new FileOutputStream (file);
        try
        {
          fileout.write (bytes);
        }
        finally
        {
          fileout.close ();
        }
      }
      finally
      {
        // Remove all entries, we just wrote out:
        newEntries = null;
        deleteDirectory = null;
      }
    }
  }

  
  
  public Object lookup (String obj) throws NamingException
  {
    return lookup (obj, true);
  }
  
  public synchronized Object lookup (String obj, boolean lookForDirectories) throws NamingException
  {
    if (obj.equals (""))
    {
      return this;
    }

    try
    {
      // Pending writes are flushed first so the lookup sees them.
      setReadMode ();

      if (jarFile == null) jarFile = new JarFile (file);
      JarEntry entry = jarFile.getJarEntry (obj);

      if (entry == null)
      {  
        // If a class file could not be found, we definitely don't want
        // to create a subcontext out of it.
        if (obj.endsWith (".class") || !lookForDirectories
        || !containsDirectory (obj, jarFile.entries ()))
        {
          throw new NameNotFoundException (obj);
        }
        return new AwareSubContext (this, obj);
      }
      // Unknown size or an explicit directory entry yields a subcontext.
      if (entry.getSize () < 0 || entry.isDirectory ())
      {
        return new AwareSubContext (this, obj);
      }

      // A zero-size entry is an object unless an entry of the same name plus '/' is a directory.
      if (entry.getSize () == 0)
      {
        // It could be a directory:
        JarEntry dirEntry = jarFile.getJarEntry (obj + "/");

        if (dirEntry != null && dirEntry.isDirectory ())
        {
          return new AwareSubContext (this, obj);
        }
      }

      return getObject (entry);
    }
    catch (IOException e)
    {
      throw new NamingException ("IO Error: " + e.getMessage ());
    }
    finally
    {
      endMode ();
    }
  }
  

  public synchronized NamingEnumeration list (String obj) throws NamingException
  {
    List entries = new ArrayList ();
    List namesStripped = new ArrayList ();
    // The root is listed with an empty prefix, so every entry passes the filter below.
    String prefix = obj.equals ("") ? obj : obj + "/";
    String subDir;
    
    try
    {
      setReadMode ();

      if (jarFile == null) jarFile = new JarFile (file);
      Enumeration e = jarFile.entries ();

      // now run through all entries, skip the ones, not starting with our path
      while (e.hasMoreElements ())
      {
        JarEntry   entry = (JarEntry) e.nextElement ();
        String     name  = entry.getName ();

        // We only search at the place, we're wanting to list
        if (!name.startsWith (prefix)) continue;

        // Direct hit: the entry lies directly in the listed context.
        if (name.lastIndexOf ('/') == obj.length ()
            || (obj.length () == 0 && name.lastIndexOf ('/') < 0))
        {
          if (entry.getSize () > 0)
          {  
            entries.add (entry);
          }
          else
          {
            // An entry with a size of zero directly below the listed
            // path plus '/' is not listed:
            if (name.length () == obj.length ()+1) continue;
            
            
            // A directory can be included in the jar archive as an
            // entry with a size of zero. It is listed as a directory.
            if (!namesStripped.contains (entry.getName ()))
            {
              // A zero-size entry is listed as a directory, not as an object.
              namesStripped.add (entry.getName ());
            }
          }
        }
        else
        {
          // The entry lies deeper: list its first sub directory once
          subDir = name.substring (0, name.indexOf ('/', obj.length()+1));
          
          if (namesStripped.contains (subDir))
          {
            continue;
          }
          namesStripped.add (subDir);
        }
      }
      
      for (int i = 0; i < namesStripped.size (); i ++)
      {
        // Collected names are full paths; the trailing '/' makes each enumerate as a directory.
        JarEntry entry = new JarEntry ((String)namesStripped.get (i) + "/");
        entries.add (entry);
      }
      
      return new ArchiveNamingEnumeration (entries, this);
    }
    catch (IOException e)
    {
      throw new NamingException ("IO Error: " + e.getMessage ());
    }
    finally
    {
      endMode ();
    }
  }

  /**
   * Checks whether the archive contains a directory with the given path:
   * either an entry starting with the path plus '/', or an entry named
   * exactly like the path without any content.
   */
  protected boolean containsDirectory (String path, Enumeration entries)
  {
    // Consumes the given enumeration; callers pass a fresh one.
    containsEntryName:
    while (entries.hasMoreElements ())
    {
      JarEntry entry = (JarEntry) entries.nextElement ();
      String   name = entry.getName ();
      
      // Not even starting with the given name? Usually for paths
      // with a file name:
      if (!name.startsWith (path))
      {
        continue containsEntryName;
      }
      else
      if (name.startsWith (path.concat ("/")))
      {
        if (trace)
        {
          System.out.println ("ArchiveContext: containsDirectory("
            + path + ") plus '/' "
            + "found in " + file + " in entry " + name);
        }
        return true;
      }
      else
      // Wow - we have a hit - will we get a directory out of this
      // or is it just a matching file name?
      if (name.length () == path.length ())
      {
        // Same name with content is a file, so the search goes on.
        if (entry.getSize () > 0)
        {
          continue containsEntryName;
        }
        
        if (trace)
        {
          System.out.println ("ArchiveContext: containsDirectory("
            + path + ") "
            + "found in " + file + " in entry " + name);
        }
        return true;
      }
    }
    return false;
  }
  

  /**
   * Listing bindings is not supported.
   */
  public synchronized NamingEnumeration listBindings (String name) throws NamingException
  {
    throw new OperationNotSupportedException ("Listing not supported");
  }

  public synchronized void destroySubcontext (String obj) throws NamingException
  {
    bind (obj, ArchiveContext.DESTROY_DIRECTORY, true);
  }

  public synchronized Context createSubcontext (String obj) throws NamingException
  {
    // Construct a new subcontext with a byte array as key:
    return (Context) bind (obj, ArchiveContext.BYTEARRAY_DIRECTORY, false);
  }

  public synchronized Object lookupLink (String name) throws NamingException
  {
    throw new OperationNotSupportedException ("lookupLink() not supported");
  }
  
  public Object addToEnvironment (String name, Object value)
    throws NamingException
  {
    if (name.equals ("burstmode"))
    {
      // Only "burstmode" is honoured; any value whose text is not "true" (case ignored) turns it
      // off, and then every operation flushes and closes the jar.
      burstMode = Boolean.valueOf (value.toString ()).booleanValue ();
    }
    return null;
  }
  
  public Object removeFromEnvironment (String name)
    throws NamingException
  {
    return null;
  }
  
  public Hashtable getEnvironment ()
    throws NamingException
  {
    // Nothing is stored, so each call returns a new empty table.
    return new Hashtable ();
  }

  
  public void close ()
    throws NamingException
  {
    try
    {
      // Pending writes are written before the jar is closed; later calls reopen it.
      flushCache ();

      if (jarFile != null)
      {
        jarFile.close ();
      }
      jarFile = null;
    }
    catch (IOException e)
    {
      jarFile = null;
      throw new NamingException ("IO Error: " + e.getMessage ());
    }
  }
  
  
  //-----------------------------------------------------------------------------
  // Implementation of LastModifiedContainer:
  //-----------------------------------------------------------------------------

  public boolean setLastModified (String name, long value)
  {
    return false;
  }

  public long getLastModified (String entry) throws IOException
  {
    try
    {
      if (jarFile == null) jarFile = new JarFile (file);
      JarEntry zipEntry = jarFile.getJarEntry (entry);
      // Called after the lookup so the jar can be closed when not in burst mode.
      endMode ();

      if (zipEntry == null)
      {
        // -1 marks a missing entry.
        return -1;
      }
      else
      {
        return zipEntry.getTime ();
      }
    }
    catch (NamingException e)
    {
      throw new IOException (e.getMessage ());
    }
  }
  
  public long getLength (String entry) throws IOException
  {
    if (jarFile == null) jarFile = new JarFile (file);
    JarEntry zipEntry = jarFile.getJarEntry (entry);
    try
    {
      endMode ();

      if (zipEntry == null)
      {
        // A missing entry reports 0, the same as an empty entry.
        return 0;
      }
      else
      {
        return zipEntry.getSize ();
      }
    }
    catch (NamingException e)
    {
      throw new IOException (e.getMessage ());
    }
  }
  
  
  public boolean equals (Object obj)
  {
    if (!(obj instanceof ArchiveContext))
    {
      return false;
    }
    ArchiveContext ctx = (ArchiveContext) obj;
    // Equal when both point to the same canonical archive file; hashCode() uses the same file.
    return ctx.file.equals (file);
  }
  
  public int hashCode ()
  {
    return file.hashCode () + 5;
  }
  
  //-----------------------------------------------------------------------------
  // Implementation of RelativeContext
  //-----------------------------------------------------------------------------

  public javax.naming.Context getRelative (String name) throws NamingException
  {
    // Make sure we don't try to create ourselves:
    if (name.equals (file.getName ()))
    {
      throw new NamingException ("Relative was myself");
    }
    
    // The sibling in the same directory, e.g. "/x/a.jar" with "b.jar" gives "/x/b.jar".
    String fName = file.getPath ().substring (0, file.getPath ().lastIndexOf (File.separator) + 1) + name;
    File newFile = new File (fName);

    if (!newFile.exists ())
    {
      throw new NamingException ("Relative " + name + " does not exist (" + newFile + ")");
    }
    
    // The new context mirrors this class: a directory gets the matching file context, a file the
    // matching archive context.
    if (newFile.isDirectory ())
    {
      if (this instanceof ContentArchiveContext)
      {
        return new ContentFileContext (newFile, null);
      }
      else
      if (this instanceof SerializableArchiveContext)
      {
        return new SerializableFileContext (newFile, null);
      }
      else
      {
        return new FileContext (newFile, null);
      }
    }
    else
    {
      if (this instanceof ContentArchiveContext)
      {
        return new ContentArchiveContext (newFile, false);
      }
      else
      if (this instanceof SerializableArchiveContext)
      {
        return new SerializableArchiveContext (newFile, false);
      }
      else
      {
        return new ArchiveContext (newFile, false);
      }
    }
  }

  public String toString ()
  {
    return file + " archive";
  }
}
