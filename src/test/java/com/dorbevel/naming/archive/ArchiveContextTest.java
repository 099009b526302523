/*
 * Exercises the archive naming contexts over zip files: listing, lookup, binding and unbinding
 * entries, writing changes back to the file, and nesting one archive inside another. Each test
 * builds archive bytes with zip, writes them into the temporary folder and opens a context on
 * them. It then reopens the written file with ZipFile and checks the entries through entry. The
 * static helpers zip and names are also imported by the other naming tests.
 */
package com.dorbevel.naming.archive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorbevel.io.IOUtils;
import com.dorbevel.naming.ContextUtils;
import com.dorbevel.naming.file.ContentFileContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.naming.Context;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ArchiveContextTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Zip bytes of name/content (String or byte[]) pairs; a name ending in '/' is a directory
   * entry.
   */
  public static byte[] zip( Object... namesAndContents ) throws IOException
  {
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    ZipOutputStream out = new ZipOutputStream( bout );
    // Arguments are read in name/content pairs, so an odd count fails with an
    // ArrayIndexOutOfBoundsException at namesAndContents[i + 1].
    for( int i = 0; i < namesAndContents.length; i += 2 )
    {
      Object content = namesAndContents[i + 1];
      // JarEntry extends ZipEntry, so the plain ZipOutputStream takes it, and the name is stored
      // as given, trailing slash included.
      out.putNextEntry( new JarEntry( (String) namesAndContents[i] ) );
      // Strings are encoded with the platform default charset, so zip("a.txt", "A") writes a
      // one-byte entry and a directory name paired with "" writes an empty one.
      out.write( content instanceof byte[] ? (byte[]) content : content.toString().getBytes() );
      out.closeEntry();
    }
    // Closing writes the central directory; taking the bytes before this would give an archive
    // that ZipFile cannot open.
    out.close();
    return bout.toByteArray();
  }

  /**
   * Collects a listing into a TreeMap of name to class name, so its toString is sorted by name and
   * whole listings can be compared as strings; a repeated name keeps the last class.
   */
  public static Map names( NamingEnumeration e ) throws Exception
  {
    Map names = new TreeMap();
    while( e.hasMore() )
    {
      NameClassPair pair = (NameClassPair) e.next();
      names.put( pair.getName(), pair.getClassName() );
    }
    return names;
  }

  private File file( String name, byte[] content ) throws IOException
  {
    File f = new File( tmp.getRoot(), name );
    OutputStream out = new FileOutputStream( f );
    out.write( content );
    out.close();
    return f;
  }

  /**
   * Returns null for an absent entry, which asserts can tell apart from an empty one; content is
   * decoded with the default charset.
   */
  private static String entry( ZipFile zip, String name ) throws IOException
  {
    ZipEntry e = zip.getEntry( name );
    return e == null ? null : new String( IOUtils.getContent( zip.getInputStream( e ) ) );
  }

  @Test
  public void aJarIsListedReadAndWrittenBackThroughItsDirectories() throws Exception
  {
    // dir/ has its own directory entry, while dir/sub exists only as the prefix of dir/sub/c.txt.
    File jar = file( "lib.jar", zip( "a.txt", "A", "dir/", "", "dir/b.txt", "B",
                                     "dir/sub/c.txt", "C" ) );

    Context ctx = ContextUtils.getContext( jar.toURI().toURL(), true );
    assertTrue( ctx instanceof ContentArchiveContext );

    Map top = names( ctx.list( "" ) );
    // File entries list with the class name of byte[], which is "[B", and directories list as
    // javax.naming.Context.
    assertEquals( "[B", top.get( "a.txt" ) );
    assertEquals( "javax.naming.Context", top.get( "dir" ) );
    // Only direct children are listed: b.txt and sub stay inside dir, which leaves a.txt and dir.
    assertEquals( 2, top.size() );
    assertArrayEquals( "A".getBytes(), (byte[]) ctx.lookup( "a.txt" ) );

    Context dir = (Context) ctx.lookup( "dir" );
    assertEquals( "{b.txt=[B, sub=javax.naming.Context}", names( dir.list( "" ) ).toString() );
    assertArrayEquals( "B".getBytes(), (byte[]) dir.lookup( "b.txt" ) );
    // "dir/sub" has no entry of its own, only one below it
    Context sub = (Context) dir.lookup( "sub" );
    assertArrayEquals( "C".getBytes(), (byte[]) sub.lookup( "c.txt" ) );

    // One bind goes to the root and one to a nested subcontext; both must reach the same jar, the
    // second under the full path dir/sub/d.txt.
    ctx.bind( "new.txt", "N".getBytes() );
    sub.bind( "d.txt", "D".getBytes() );
    ContextUtils.flush( ctx );
    ctx.close();

    ZipFile written = new ZipFile( jar );
    try
    {
      assertEquals( "N", entry( written, "new.txt" ) );
      assertEquals( "D", entry( written, "dir/sub/d.txt" ) );
      // Untouched entries must survive the rewrite of the jar.
      assertEquals( "A", entry( written, "a.txt" ) );
      assertEquals( "C", entry( written, "dir/sub/c.txt" ) );
    }
    finally
    {
      written.close();
    }
  }

  @Test
  public void outOfBurstModeEachChangeIsWrittenAtOnce() throws Exception
  {
    File jar = file( "app.war", zip( "index.html", "I" ) );
    ArchiveContext ctx = new ContentArchiveContext( jar, false );
    // With burstmode set to false, each bind and unbind below is expected to rewrite the file, so
    // the ZipFile sees both changes with no flush or close.
    ctx.addToEnvironment( "burstmode", "false" );

    // A String value is stored as its text and reads back as "X".
    ctx.bind( "x.txt", "X" );
    ctx.unbind( "index.html" );

    ZipFile written = new ZipFile( jar );
    try
    {
      assertEquals( "X", entry( written, "x.txt" ) );
      assertNull( written.getEntry( "index.html" ) );
    }
    finally
    {
      written.close();
    }
  }

  @Test
  public void aDestroyedDirectoryIsLeftOutOfTheWrittenJarWithAllItsEntries() throws Exception
  {
    File jar = file( "lib.jar", zip( "a.txt", "A", "dir/", "", "dir/b.txt", "B" ) );
    Context ctx = ContextUtils.getContext( jar.toURI().toURL(), true );

    // Destroying dir must drop both its directory entry and every entry under the dir/ prefix;
    // close is what writes the result here.
    ctx.destroySubcontext( "dir" );
    ctx.close();

    ZipFile written = new ZipFile( jar );
    try
    {
      assertEquals( "A", entry( written, "a.txt" ) );
      assertNull( written.getEntry( "dir/" ) );
      assertNull( written.getEntry( "dir/b.txt" ) );
    }
    finally
    {
      written.close();
    }
  }

  @Test
  public void aJarInsideAnEarIsChangedAndWrittenBackIntoTheEarFile() throws Exception
  {
    // The ear has one entry whose content is itself a zip, made by a nested zip call.
    File ear = file( "app.ear", zip( "inner.jar", zip( "p/q.txt", "Q" ) ) );

    // the archive over a file, as ContextUtils.getContext(URL, ...) makes it
    MemoryArchiveContext outer = new MemoryArchiveContext(
      new ContentFileContext( tmp.getRoot(), null ), "app.ear", null, 0, 0, false );
    // The inner archive is opened through the outer context by its entry name, so its changes go
    // into app.ear rather than into a file of its own.
    Context inner = ContextUtils.getContext( outer, "inner.jar", false );
    assertTrue( inner instanceof MemoryArchiveContext );

    Context p = (Context) inner.lookup( "p" );
    assertArrayEquals( "Q".getBytes(), (byte[]) p.lookup( "q.txt" ) );
    p.bind( "r.txt", "R".getBytes() );
    // The new entry shows in the listing before anything is flushed.
    assertEquals( "{q.txt=[B, r.txt=[B}", names( inner.list( "p" ) ).toString() );

    // Flushing the inner archive writes it into the outer one, and isUpToDate shows the outer
    // archive has been written to app.ear as well.
    ContextUtils.flush( inner );
    assertTrue( outer.isUpToDate() );

    ZipFile written = new ZipFile( ear );
    try
    {
      // The inner jar is read into memory and walked with ZipInputStream, because ZipFile needs a
      // file on disk.
      ZipInputStream in = new ZipInputStream( new ByteArrayInputStream(
        IOUtils.getContent( written.getInputStream( written.getEntry( "inner.jar" ) ) ) ) );
      Map entries = new TreeMap();
      ZipEntry e;
      while( ( e = in.getNextEntry() ) != null )
        entries.put( e.getName(), new String( IOUtils.getContent( in ) ) );
      assertEquals( "{p/q.txt=Q, p/r.txt=R}", entries.toString() );
    }
    finally
    {
      written.close();
    }
  }
}
