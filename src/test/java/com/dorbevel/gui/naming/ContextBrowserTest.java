package com.dorbevel.gui.naming;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorbevel.gui.Dialogs;
import com.dorbevel.naming.ContextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.naming.Context;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/**
 * The naming browser on an archive: its tree shows the archive's folders and entries, and the
 * node menu's export, import, copy/paste and delete change the archive file (runs under a
 * display, e.g. Xvfb; skipped without one).
 */
public class ContextBrowserTest
{
  private File dir;
  private File jar;
  private ContextBrowser browser;

  @Before
  public void setUp()
    throws Exception
  {
    Assume.assumeTrue( "no display", Dialogs.hasDisplay() );
    dir = Files.createTempDirectory( "browser" ).toFile();
    jar = new File( dir, "sample.jar" );
    ZipOutputStream out = new ZipOutputStream( new FileOutputStream( jar ) );
    out.putNextEntry( new ZipEntry( "docs/" ) );
    out.putNextEntry( new ZipEntry( "docs/readme.txt" ) );
    out.write( "hello".getBytes() );
    out.putNextEntry( new ZipEntry( "lib/" ) );
    out.close();
    final Context context = ContextUtils.getContext( jar.toURL(), true );
    SwingUtilities.invokeAndWait( new Runnable()
    {
      public void run()
      {
        browser = new ContextBrowser( context, "sample.jar" );
        browser.setVisible( true );
      }
    } );
  }

  @After
  public void tearDown()
    throws Exception
  {
    if( browser != null )
    {
      browser.dispose();
    }
    if( dir != null )
    {
      ContextUtils.cleanCache();
      delete( dir );
    }
  }

  private static void delete( File file )
  {
    File[] files = file.listFiles();

    for( int i = 0; files != null && i < files.length; i++ )
    {
      delete( files[i] );
    }
    file.delete();
  }

  @Test
  public void menuActionsChangeTheArchive()
    throws Exception
  {
    TreeNode root = (TreeNode) browser.getTree().getModel().getRoot();
    assertEquals( "docs", root.getChildAt( 0 ).toString() );
    assertEquals( "lib", root.getChildAt( 1 ).toString() );
    TreeNode docs = root.getChildAt( 0 );
    ContextLeafTreeNode readme = (ContextLeafTreeNode) docs.getChildAt( 0 );
    assertEquals( "readme.txt", readme.toString() );

    // export the entry into a directory, import it back into lib
    File exported = new File( dir, "out" );
    exported.mkdir();
    click( readme, "Export Items", exported );
    assertArrayEquals( "hello".getBytes(), Files.readAllBytes( new File( exported, "readme.txt" ).toPath() ) );
    Files.write( new File( exported, "readme.txt" ).toPath(), "imported".getBytes() );
    click( root.getChildAt( 1 ), "Import Items", new File( exported, "readme.txt" ) );
    assertEquals( "imported", entries().get( "lib/readme.txt" ) );

    // copy the entry and paste it into the archive's top
    click( readme, "Copy", null );
    click( root, "Paste", null );
    assertEquals( "hello", entries().get( "readme.txt" ) );

    // delete it from docs
    click( readme, "Delete", null );
    assertFalse( entries().containsKey( "docs/readme.txt" ) );
    assertTrue( entries().containsKey( "lib/readme.txt" ) );
  }

  /**
   * Cut items stay where they are when something else is copied before they are pasted; pasted,
   * they leave their place once the clipboard takes other contents.
   */
  @Test
  public void cutItemsStayUntilPasted()
    throws Exception
  {
    TreeNode root = (TreeNode) browser.getTree().getModel().getRoot();
    TreeNode readme = root.getChildAt( 0 ).getChildAt( 0 );
    Runnable none = new Runnable()
    {
      public void run()
      {
      }
    };

    click( readme, "Cut", null );
    click( root.getChildAt( 1 ), "Copy", null );
    SwingUtilities.invokeAndWait( none );
    assertEquals( "hello", entries().get( "docs/readme.txt" ) );

    click( readme, "Cut", null );
    click( root, "Paste", null );
    click( root.getChildAt( 1 ), "Copy", null );
    SwingUtilities.invokeAndWait( none );
    assertEquals( "hello", entries().get( "readme.txt" ) );
    assertFalse( entries().containsKey( "docs/readme.txt" ) );
  }

  /**
   * The archive's file entries, read from the file.
   */
  private Map entries()
    throws Exception
  {
    Map entries = new HashMap();
    ZipFile zip = new ZipFile( jar );

    for( java.util.Enumeration e = zip.entries(); e.hasMoreElements(); )
    {
      ZipEntry entry = (ZipEntry) e.nextElement();

      if( !entry.isDirectory() )
      {
        entries.put( entry.getName(), new String( zip.getInputStream( entry ).readAllBytes() ) );
      }
    }
    zip.close();
    return entries;
  }

  /**
   * Runs the item of the node's menu, choosing the file in the file chooser it opens.
   */
  private static void click( final TreeNode node, final String text, File choice )
    throws Exception
  {
    Dialogs.answer( new Runnable()
    {
      public void run()
      {
        JPopupMenu menu = ( (ContextLeafTreeNode) node ).getActionMenu( new Object[] { node } );

        for( int i = 0; i < menu.getComponentCount(); i++ )
        {
          if( menu.getComponent( i ) instanceof JMenuItem && ( (JMenuItem) menu.getComponent( i ) ).getText().equals( text ) )
          {
            ( (JMenuItem) menu.getComponent( i ) ).doClick();
          }
        }
      }
    }, choice == null ? new Object[0] : new Object[] { choice } );
  }
}
