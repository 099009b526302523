package com.dorbevel.naming;

import com.dorbevel.io.LastModifiedContainer;
import com.dorbevel.naming.archive.ArchiveContext;
import com.dorbevel.naming.archive.ContentArchiveContext;
import com.dorbevel.naming.archive.MemoryArchiveContext;
import com.dorbevel.naming.file.ContentFileContext;
import com.dorbevel.naming.file.FileContext;
import com.dorbevel.naming.url.ContentURLContext;
import com.dorbevel.naming.url.URLContext;
import com.dorbevel.util.ByteString;
import com.dorbevel.util.NameFilter;
import com.dorbevel.xml.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.security.AccessController;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.naming.Binding;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

import oracle.j2ee.util.ContextClassLoaderAction;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import sun.security.action.GetPropertyAction;

/**
 * Some utilities for handling Context stuff
 */
public class ContextUtils {
  /**
   *  When set, archive files are opened as ContentArchiveContext
   * instead of MemoryArchiveContext.
   */
  private static boolean DONT_USE_MEMORY_ARCHIVE =
    new Boolean(AccessController.doPrivileged(
      new GetPropertyAction("oracle.j2ee.dont.use.memory.archive", "true")
    )).booleanValue();

  /**
   * Maps each cached context to itself, so a freshly built context can serve as the lookup key for
   * an equal one already cached.
   */
  private static Map contextCache = new WeakHashMap();

  /** Get a Context from a URL. This can be a jar file, a zip file
   * (currently treated as the same), or a directory.
   *
   * a MemoryArchiveContext will be constructed for files, a ContentFileContext for
   * directories.
   *
   * @param autoflush passed on to the archive context that is created
   */
  public static Context getContext (URL url, boolean autoFlush)
  throws IOException
  {
    if (url == null)
      throw new NullPointerException ("url was null");

    if (url.getProtocol().equals("file"))
    {
      // The canonical form fixes the parent directory and the name that make up the cache key,
      // whatever spelling the URL used.
      File file = new File(url.getFile()).getCanonicalFile();
      if (file.isDirectory())
      {
        return new ContentFileContext(file, null);
      }
      else
      {
        try
        {
          // The property defaults to "true", and only a value parsing as true selects this branch.
          // autoFlush is passed inverted, and these contexts never enter the cache.
          if (DONT_USE_MEMORY_ARCHIVE)
            return new ContentArchiveContext(file, !autoFlush);

          // A null buffer with offset and length 0 is passed; the archive is found through the
          // parent directory context and the file name.
          Context c = new MemoryArchiveContext(
              new ContentFileContext(file.getParentFile(), null),
              file.getName(),

              null,
              0, 0,

              autoFlush);

          // check if already constructed.
          Context in_cache = (Context) contextCache .get (c);

          // check if context is not up to date!
          if (in_cache instanceof MemoryArchiveContext)
          {
            // A stale cached archive is unloaded but still returned below; the new instance is not
            // put in its place.
            if (!((MemoryArchiveContext)in_cache).isUpToDate())
            {
              ((MemoryArchiveContext)in_cache).unload();
            }
          }

          // On a hit, the cached instance wins and the new one is dropped.
          if (in_cache != null)
            return in_cache;

          contextCache .put (c, c);
          return c;
        }
        catch (NamingException e)
        {
          // Only the message of the NamingException is kept.
          throw new IOException(e.getMessage());
        }
      }
    }
    else
      return new ContentURLContext(url);
  }

  /**
   *  Get a URL from a Context, returns null on failure. The
   * parameter force can be set TRUE to throw InternalError on
   * failure.
   */
  public static URL getURL (Context ctx, boolean force)
    throws IOException
  {
    if (ctx == null)
      throw new IllegalArgumentException ("context was null");

    if (ctx instanceof FileContext)
    {
      return ((FileContext) ctx).getFile().toURL();
    }
    else
    if (ctx instanceof ArchiveContext)
    {
      return ((ArchiveContext) ctx).getFile().toURL();
    }
    else
    if (ctx instanceof MemoryArchiveContext)
    {
      MemoryArchiveContext archive = (MemoryArchiveContext) ctx;
      // A nested archive maps to a URL only through its parent's backing file. Otherwise the
      // result is null, or InternalError if force is set.
      if (archive.getParent() != null)
      {
        File f = getFile(archive.getParent(), archive.getName(), force);
        if (f != null)
          return f.toURL();
      }

      if (force)
        throw new InternalError ("Context copy not implemented (1)");
      return null;
    }
    else
    if (ctx instanceof URLContext)
    {
      return ((URLContext) ctx).getURL();
    }

    if (force)
      throw new InternalError ("Unsupported context type: " + ctx.getClass().getName());
    else
      return null;
  }


  /** Get a File backing up the specified file in the context ctxt, or null. */
  public static File getFile (Context ctxt, String name, boolean must)
  {
    // first see if we can do it all at once...
    if (ctxt instanceof FileContext)
    {
      // The name is appended as given; the file need not exist.
      return new File(((FileContext)ctxt).getFile().getPath() + File.separatorChar + name);
    }
    else
    if (ctxt instanceof ArchiveContext)
    {
      // cant do it...
      if (must)
        throw new InternalError ("Context copy not implemented (3)");
      return null;
    }
    else
    if (ctxt instanceof MemoryArchiveContext)
    {
      if (must)
        throw new InternalError ("Context copy not implemented (4)");
      return null;
    }
    else
    if (ctxt instanceof URLContext)
    {
      URL url = ((URLContext)ctxt).getURL();

      // Only file: URLs map to a File. "/" is used because the path comes from a URL.
      if (url.getProtocol().equals("file"))
        return new File (url.getFile() + "/" + name);
      else
      if (must)
        throw new InternalError ("Context copy not implemented (5)");
      return null;
    }
    else
    if (ctxt instanceof SubContext)
    {
      // If the outer context has no backing directory, this falls through to the unsupported case
      // below.
      SubContext sctxt = ((SubContext)ctxt);
      File f = getFile (sctxt.getContext(), must);
      if (f != null && f.isDirectory())
        return new File (f.getPath() + File.separatorChar
                         + sctxt.getPath() + File.separatorChar
                         + name
                        );
    }


    if (must)
      throw new InternalError ("Unsupported context type: " + ctxt.getClass().getName());
    return null;
  }

  /**
   *  File to backup a Context. Note that the file does not necessarily exist,
   * if the context exists only in-memory / in a jar / whatever. If this fails,
   * null is returned.
   *
   * If "must" is set, and an exception is found, throw InternalError.
   **/
  public static File getFile (Context ctxt, boolean must)
  {
    // first see if we can do it all at once...
    if (ctxt instanceof FileContext)
    {
      return ((FileContext) ctxt).getFile();
    }
    else
    if (ctxt instanceof ArchiveContext)
    {
      return ((ArchiveContext) ctxt).getFile();
    }
    else
    if (ctxt instanceof MemoryArchiveContext)
    {
      MemoryArchiveContext archive = (MemoryArchiveContext) ctxt;
      if (archive.getParent() != null)
      {
        return getFile(archive.getParent(), archive.getName(), must);
      }

      if (must)
        throw new InternalError ("Context copy not implemented (1)");
      return null;
    }
    else
    if (ctxt instanceof SubContext)
    {
      SubContext sctxt = ((SubContext)ctxt);
      // When the resolved file is not a directory, control falls through to the URL attempt.
      File f = getFile (sctxt.getContext(), must); // call me recursive
      if (f != null && f.isDirectory())
        return new File (f.getPath() + File.separatorChar
                         + sctxt.getPath());
    }

    try
    {
      // With must set, getURL throws InternalError for unsupported types instead of returning
      // null.
      URL nurl = getURL(ctxt, must);
      if (nurl != null)
        if (nurl.getProtocol().equals("file"))
          return new File(nurl.getFile()).getAbsoluteFile();
        else
        if (must)
          throw new InternalError ("URL was not a file: " + nurl);
        else
          return null;
    }
    catch (IOException e) { /* ok, ok, try next */ }

    // Also reached after a swallowed IOException from getURL.
    if (must)
      throw new InternalError ("Context copy not implemented (2)");
    return null;
  }

  /**
   *  Get a ContextClassLoader from a URL,
   */
  public static ContextClassLoader getClassLoader
    (URL url, ClassLoader parent, List additionalRestricted)
    throws IOException
  {
    Context[] container = new Context[1];
    // The loader's context is opened with autoFlush on.
    container[0] = getContext (url, true);

    // Runs the loader construction under this class's own privileges, not the caller's.
    return (ContextClassLoader) AccessController.doPrivileged (
      new ContextClassLoaderAction (parent, container, additionalRestricted, null)
    );
  }


  /** Get a Context from a sub-context. This can be a jar file, a zip file (currently treated as the same), or a directory. */
  public static Context getContext (Context parent, String name, boolean autoFlush)
  throws NamingException, IOException
  {
    if (parent == null)
      throw new NullPointerException ("parent was null");
    if (name == null)
      throw new NullPointerException ("name was null");

    if (parent instanceof FileContext)
    {
      // The child URL is the parent directory URL plus "/" and the name, then handled as a file or
      // directory by getContext(URL, ...).
      return getContext (new URL(((FileContext) parent).getFile().toURL() + "/" + name), autoFlush);
    }
    if (parent instanceof MemoryArchiveContext)
    {
      ByteString value = null;
      // Fast path that avoids a generic lookup. Unlike the byte[] branch below, a context built
      // here is returned without being stored in the cache.
      if ((value = ((MemoryArchiveContext) parent).lookupString(name)) != null)
      {
        Context c = new MemoryArchiveContext (parent,
                                              name,
                                              value.data, value.offset, value.length,
                                              autoFlush);

        // check if already constructed.
        Context in_cache = (Context) contextCache .get (c);

        // check if context is not up to date!
        if (in_cache instanceof MemoryArchiveContext)
        {
          if (!((MemoryArchiveContext)in_cache).isUpToDate())
          {
            ((MemoryArchiveContext)in_cache).unload();
          }
        }

        if (in_cache != null)
          return in_cache;

        return c;
      }
    }
    // Reached for other parent types, or when lookupString found nothing.
    Object jarFileObj = parent.lookup(name);

    if (jarFileObj instanceof Context)
      return (Context) jarFileObj;
    else
    {
      // Any value that is not a Context must be a byte[]; anything else fails with
      // ClassCastException.
      byte jarFile[] = (byte[])jarFileObj;

      Context c = new MemoryArchiveContext (
              parent,
              name,
              jarFile, 0, jarFile.length,
              autoFlush
            );


      // check if already constructed.
      Context in_cache = (Context) contextCache .get (c);

      // check if context is not up to date!
      if (in_cache instanceof MemoryArchiveContext)
      {
        if (!((MemoryArchiveContext)in_cache).isUpToDate())
        {
          ((MemoryArchiveContext)in_cache).unload();
        }
      }

      if (in_cache != null)
        return in_cache;

      contextCache .put (c, c);

      return c;
    }
  }


  /** Check if the Context still exists */
  public static boolean isValid (Context ctxt)
  {
    // A context with no backing file counts as valid. Any exception while resolving it counts as
    // invalid.
    boolean rv = true;

    try
    {
      File f = getFile (ctxt, false);
      if (f != null)
        rv = f.exists();
    }
    catch (Exception e)
    {
      rv = false;
    }
    return rv;
  }

  /** Write back to disk */
  public static void flush (Context ctxt)
  throws IOException
  {
    try
    {
      // Types not listed here are silently left unflushed.
      if (ctxt instanceof ArchiveContext)
      {
        ((ArchiveContext)ctxt).flush();
      }
      else
      if (ctxt instanceof MemoryArchiveContext)
      {
        ((MemoryArchiveContext)ctxt).flush();
        // write back any parent files as well
        if (((MemoryArchiveContext)ctxt).getParent() != null)
          flush( ((MemoryArchiveContext)ctxt).getParent() );
      }
      else
      if (ctxt instanceof RemoteContext)
      {
        ((RemoteContext)ctxt).storeToParent();
      }
      else
      if (ctxt instanceof SubContext)
      {
        // A sub-context is flushed through the context it wraps.
        flush( ((SubContext)ctxt).getContext());
      }
    }
    catch (NamingException need2IO)
    {
      throw new IOException (need2IO.getMessage());
    }
  }

  /** Read a context-binding element into a map of its location and properties */
  public static Map parseContextBindingNode(Node node)
    throws InstantiationException
  {
    Map bindings = new HashMap ();

    String object_name = XMLUtils.getNodeAttribute( node, "location" );
    if( object_name != null )
      bindings.put( "<object-name>", object_name );

    NodeList nodes = node.getChildNodes();

    if( nodes != null )
    {
      for( int i = 0; i < nodes.getLength(); i++ )
      {
        Node subNode = nodes.item( i );
        String name = subNode.getNodeName();

        // skip text and comment nodes
        if( name.startsWith( "#" ) )
          continue;

        // Any child other than "property" or a "#"-named node (text, comment, CDATA) fails the
        // whole parse. A repeated name keeps the last value, and a property called "<object-name>"
        // overwrites the location.
        if( name.equals( "property" ) )
        {
          String prop_name = XMLUtils.getNodeAttribute( subNode, "name" );
          String prop_value = XMLUtils.getNodeAttribute( subNode, "value" );

          if( prop_name == null )
            throw new InstantiationException( "property tag with missing name attribute" );
          else
          if( prop_value == null )
            throw new InstantiationException( "property tag with missing value attribute" );
          else
            bindings.put( prop_name, prop_value );
        }
        else
          throw new InstantiationException( "Unknown context-binding subtag: " + name );
      }
    }

    return bindings;
  }

    /** Write a context-binding element from a map of its location and properties */
    public static void writeContextBindingXML(PrintWriter stream, String tabs, Map values)
    {
        // Inverse of parseContextBindingNode. Properties are written in map iteration order, and
        // every value must be non-null for toString.
        String  object_name = (String)values.get("<object-name>");

        stream.print(tabs + "<context-binding");

        if(object_name != null)
            stream.print(" location=\"" + XMLUtils.encode(object_name) + "\"");

        stream.println(">");

        Iterator keys = values.entrySet().iterator();

        while(keys.hasNext()) {
            Map.Entry entry = (Map.Entry) keys.next();

            if(entry.getKey().equals("<object-name>"))
                continue;

            stream.println(tabs + "\t<property name=\"" + XMLUtils.encode(entry.getKey().toString()) +
            "\" value=\"" + XMLUtils.encode(entry.getValue().toString()) + "\" />");
        }

        stream.println(tabs + "</context-binding>");
    }

  /**
   *  Convenience, look up a ByteString from the first of the contexts that
   * contains the name. If none does, the first NamingException encountered
   * is rethrown, or a NameNotFoundException if there was none.
   */
  public static ByteString lookupString (Context[] contexts, String name)
    throws NamingException
  {
    NamingException thrown = null;

    for (int i=0;i<contexts.length; i++)
    {
      try
      {
        // A null result from an archive is a miss and is not recorded as an error. Lookup results
        // of other types are skipped the same way.
        if (contexts[i] instanceof MemoryArchiveContext)
        {
            ByteString bytes = ((MemoryArchiveContext)contexts[i]).lookupString(name);

            if (bytes != null)
            {
              return bytes;
            }
        }
        else
        {
	        Object o = contexts[i].lookup(name);
	        if (o instanceof byte[])
	        {
	          return new ByteString((byte[])o);
	        }
	        else
	        if (o instanceof ByteString)
	        {
	          return (ByteString)o;
	        }
	        else
	        if (o instanceof Context)
	        {
	          // A directory is recorded as an error only if no earlier context failed, and the
	          // search continues.
	          throw new NamingException(name + " was a directory, not a file");
	        }
        }

      }
      catch (NamingException e)
      {
        // ignore it, only when all have crashed present it.
        if (thrown == null)
          thrown = e;
      }
    }

    // An empty array always ends in NameNotFoundException.
    if (thrown != null)
      throw thrown;
    else
      throw new NameNotFoundException(name);
  }

  /** Convenience, list content into pw */
  public static void listContent (Context ctx, String prepath, PrintWriter pw)
    throws IOException, NamingException
  {
    try
    {
      NamingEnumeration enumeration = ctx.listBindings("");

      while (enumeration.hasMore())
      {
        Binding b = (Binding) enumeration.next();

        pw.println(prepath + b.getName());

        // Recursion is depth first. Nested names get the parent path and "/" as a prefix, e.g.
        // "a/b".
        if (b.getObject() instanceof Context)
          listContent( (Context)b.getObject(), prepath + b.getName() + "/", pw);
      }
    }
    finally
    {
      // Output written so far is flushed even when listing fails partway.
      pw.flush();
    }
  }

  /**
   * Unbind all files with the given names.
   * Allows Collection to contain duplicates.
   */
  public static void unbind (Context ctx, Collection names)
  {
    Iterator toDestroy = names.iterator();
    while (toDestroy.hasNext())
    {
      try
      {
        // Each failure is ignored, so missing names and duplicates are harmless. Elements must be
        // Strings.
        ctx.unbind((String)toDestroy.next());
      }
      catch (NamingException ignore)
      {
      }
    }
  }

  /**
   * Bind all files from the map into the target context.
   */
  public static void bind (Context ctx, java.util.Map files, boolean hardBind)
    throws NamingException
  {
    Iterator i = files.entrySet().iterator();

    while (i.hasNext())
    {
      Map.Entry entry = (Map.Entry) i.next();
      // With hardBind false, an existing name makes bind throw, and entries bound before it stay
      // bound.
      if (hardBind)
        ctx.rebind((String) entry.getKey(), entry.getValue());
      else
        ctx.bind((String) entry.getKey(), entry.getValue());
    }
  }

  /**
   *  Copy everything in one Context in another.
   */
  public static int copy (Context from, Context to)
    throws NamingException
  {
    return copy(from, to, null, false);
  }

  /**
   *  Copy everything in one Context in another.
   *
   * @param from      context to retrieve data from
   * @param to        context to write data too
   * @param only      if non-null, only copy files accepted by the namefilter;
   *                  subcontexts are always descended into.
   * @param skipUnchanged if set, skip entries whose lastModified time in the
   *                  target equals the one in the source.
   */
  public static int copy (Context from, Context to, NameFilter only, boolean skipUnchanged)
    throws NamingException
  {
    int cnt = 0;
    NamingEnumeration e = from.list("");

    // if to is a MemoryArchiveContext, change to false the autoflush setting.
    boolean auto_flush = false;

    // Autoflush is switched off during the copy and restored in the finally block, followed by a
    // single save.
    if (to instanceof MemoryArchiveContext)
    {
      auto_flush = ((MemoryArchiveContext)to).getAutoFlush();
      ((MemoryArchiveContext)to).setAutoFlush( false );
    }

    try
    {
      while (e.hasMore())
      {
      	// "[B" is the JVM class name of byte[]. Filtered-out file entries are skipped before any
      	// lookup; sub-contexts are always entered.
      	NameClassPair ncp = (NameClassPair) e.next();

        // do not consider it if it is a byte[], and does not imply to filter.
        if (only != null && ncp.getClassName().equals("[B") && !only.implies(ncp.getName()))
          continue;

        Object o  = from.lookup(ncp.getName());
        if (o instanceof Context)
        {
          try
          {
            Context tn = to.createSubcontext(ncp.getName());
            cnt += copy((Context)o, tn, only, skipUnchanged);
          }
          // probably already exists, push
          catch (NameAlreadyBoundException nab)
          {
            // If the target already holds the name, the copy merges into it only when it is a
            // context.
            Object existing = to.lookup(ncp.getName());
            if (existing instanceof Context)
            {
              cnt += copy ((Context)o, (Context)existing, only, skipUnchanged);
            }
            else
            throw new NamingException ("Incompatible existing entry at target: " + ncp.getName());
          }
        }
        else
        // consider only.implies if possible.
        if (only == null || only.implies(ncp.getName()))
        {
          // The count includes unchanged entries that skipUnchanged then skips.
          cnt++;

          // check if lastModified can be compared!
          // if the two are equal, dont recopy.
          long lastModified = 0L;
          try
          {
            lastModified = (from instanceof LastModifiedContainer ?
                            ((LastModifiedContainer) from).getLastModified(ncp.getName()) : 0L);

            // A lastModified of 0 means unknown, so no skip is possible.
            if (skipUnchanged && lastModified > 0L && to instanceof LastModifiedContainer)
            {
              if (((LastModifiedContainer) to).getLastModified(ncp.getName()) == lastModified)
              {
                continue;
              }
            }
          }
          catch (IOException ioe)
          {
            throw new NamingException("Error getting lastModified: " + ioe.getMessage());
          }

          to.rebind(ncp.getName(), o);

          if (lastModified > 0L && to instanceof LastModifiedContainer)
          {
            try
            {
              ((LastModifiedContainer)to).setLastModified(ncp.getName(), lastModified);
            }
            catch (IOException ioe)
            {
              throw new NamingException("Error setting lastModified: " + ioe.getMessage());
            }
          }
        }
      }
    }
    finally
    {
      if (to instanceof MemoryArchiveContext)
      {
        ((MemoryArchiveContext)to).setAutoFlush( auto_flush );
        ((MemoryArchiveContext)to).save();
      }
    }
    return cnt;
  }

  public static void main (String[] args)
    throws InvalidNameException
  {
    // Prints 4: the leading "/" and the "//" each yield an empty component.
    System.out.println("Size: " + new CompositeName("/abc//def").size());
  }

  public static void cleanCache ()
  {
    if (contextCache != null)
      contextCache.clear();
  }


  public static Object purgeCache (Context ctx)
  {
    return contextCache.remove(ctx);
  }

  /**
   * Builds a probe key the same way getContext(URL, ...) does for a plain file, from the canonical
   * form of the file. Any failure yields null.
   */
  public static Object purgeCache (File file)
  {
    try
    {
      file = file.getCanonicalFile();
      Context c = new MemoryArchiveContext (
              new ContentFileContext(file.getParentFile(), null),
              file.getName(),

              null,
              0, 0,

              false);

      return contextCache.remove(c);
    }
    catch (Exception err)
    {
      return null;
    }
  }
}
