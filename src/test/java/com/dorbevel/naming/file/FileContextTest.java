/*
 * Tests the file-system naming contexts and copying into them. ContentFileContext maps names to
 * files and directories under a root, and ContextUtils.copy moves an archive's entries into a
 * FileContext. The first test binds, looks up, lists and removes files through a subcontext and
 * checks the disk after each step. The second copies a small jar and compares content and
 * modification times.
 */
package com.dorbevel.naming.file;

import static com.dorbevel.naming.archive.ArchiveContextTest.names;
import static com.dorbevel.naming.archive.ArchiveContextTest.zip;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.dorbevel.io.IOUtils;
import com.dorbevel.naming.ContextUtils;
import com.dorbevel.naming.archive.ArchiveContext;
import com.dorbevel.naming.archive.ContentArchiveContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import javax.naming.Context;
import javax.naming.NameAlreadyBoundException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileContextTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void filesAreBoundLookedUpListedAndUnboundThroughASubContext() throws Exception
  {
    File root = tmp.getRoot();
    Context ctx = new ContentFileContext( root, null );

    // Binding a compound name creates the missing conf directory, which is why conf can be looked
    // up next.
    ctx.bind( "conf/app.xml", "<app/>".getBytes() );
    Context conf = (Context) ctx.lookup( "conf" );
    assertArrayEquals( "<app/>".getBytes(), (byte[]) conf.lookup( "app.xml" ) );

    conf.bind( "b.txt", "B" );
    // A String bound through the file context lists as byte[] like the other file, since it is
    // stored as file content.
    assertEquals( "{app.xml=[B, b.txt=[B}", names( conf.list( "" ) ).toString() );
    assertEquals( "{conf=javax.naming.Context}", names( ctx.list( "" ) ).toString() );
    try
    {
      // A second bind to an existing file must raise NameAlreadyBoundException rather than
      // overwrite it.
      conf.bind( "b.txt", "again" );
      fail( "bound twice" );
    }
    catch( NameAlreadyBoundException e )
    {
    }
    // getFile resolves the name against the subcontext's directory and uses the platform
    // separator.
    assertEquals( new File( root, "conf" + File.separator + "b.txt" ),
                  ContextUtils.getFile( conf, "b.txt", true ) );

    conf.unbind( "b.txt" );
    assertFalse( new File( root, "conf/b.txt" ).exists() );
    // conf still holds app.xml at this point, so destroySubcontext is expected to remove a
    // directory that is not empty.
    ctx.destroySubcontext( "conf" );
    assertFalse( new File( root, "conf" ).exists() );
  }

  @Test
  public void anArchiveIsCopiedIntoADirectoryWithItsEntryTimes() throws Exception
  {
    File jar = tmp.newFile( "lib.jar" );
    OutputStream out = new FileOutputStream( jar );
    out.write( zip( "a.txt", "A", "dir/b.txt", "B" ) );
    out.close();
    File dir = tmp.newFolder( "out" );

    ArchiveContext archive = new ContentArchiveContext( jar, true );
    // The jar holds two file entries and no directory entry, so copy reports 2 while dir is
    // created only as the parent of b.txt.
    assertEquals( 2, ContextUtils.copy( archive, new FileContext( dir, null ) ) );

    assertEquals( "B", new String( IOUtils.getContent( new File( dir, "dir/b.txt" ) ) ) );
    // The copied file must carry its entry's time rather than the time the copy was made.
    assertEquals( archive.getLastModified( "dir/b.txt" ),
                  new File( dir, "dir/b.txt" ).lastModified() );
    assertEquals( "A", new String( IOUtils.getContent( new File( dir, "a.txt" ) ) ) );
    archive.close();
  }
}
