/*
 * Checks TagLibraryArchive against naming contexts built over temporary directories. It covers
 * reading META-INF/taglib.tld, storing the result into another context and reading it back,
 * rejecting a directory without that descriptor, and copying the packaged orion-taglib.tld into a
 * separate deployment context. Every context comes from directory, which can write one file before
 * wrapping the folder.
 */
package com.dorbevel.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorbevel.client.taglibassembler.info.Tag;
import com.dorbevel.client.taglibassembler.info.TagLibraryArchive;
import com.dorbevel.naming.ContextUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.naming.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The descriptors of a part of an application (here a tag library) in its archive and its
 * deployment directory.
 */
public class ServerComponentTest
{
  /**
   * One tag in the older descriptor element names (tlibversion, shortname, tagclass); the tests
   * read them back as getLibraryVersion, getName and getClassName.
   */
  private static final String TLD = "<?xml version=\"1.0\"?>\n<taglib><tlibversion>2.0</tlibversion><shortname>cart</shortname>"
    + "<info>shopping</info><tag><name>item</name><tagclass>shop.ItemTag</tagclass></tag></taglib>";

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Makes a new folder under the rule's temporary folder and, when file is non-null, writes text
   * to it as UTF-8, creating parent directories first. It returns a context over the folder's URL.
   * Names must differ within a test because newFolder fails on an existing folder.
   */
  private Context directory( String name, String file, String text ) throws Exception
  {
    File root = folder.newFolder( name );
    if ( file != null )
    {
      File descriptor = new File( root, file );
      descriptor.getParentFile().mkdirs();
      Files.write( descriptor.toPath(), text.getBytes( StandardCharsets.UTF_8 ) );
    }
    return ContextUtils.getContext( root.toURI().toURL(), true );
  }

  @Test
  public void theAssemblyDescriptorIsReadFromTheArchiveAndStoredBack() throws Exception
  {
    TagLibraryArchive library = new TagLibraryArchive();
    library.setContext( directory( "lib", "META-INF/taglib.tld", TLD ) );
    library.init();
    assertEquals( "cart", library.getName() );
    assertEquals( "shop.ItemTag", ( (Tag) library.getTags().get( 0 ) ).getClassName() );

    // Switching to an empty context before store means the copy below can only read what store
    // wrote.
    library.setContext( directory( "copy", null, null ) );
    library.store( false );

    TagLibraryArchive copy = new TagLibraryArchive();
    // This is the context set just above, not the one the descriptor was first read from.
    copy.setContext( library.getContext() );
    copy.init();
    assertEquals( "cart", copy.getName() );
    assertEquals( "shopping", copy.getDescription() );
    assertEquals( "2.0", copy.getLibraryVersion() );
    assertEquals( 1, copy.getTags().size() );
  }

  @Test
  public void anArchiveWithoutItsDescriptorIsRejected() throws Exception
  {
    TagLibraryArchive library = new TagLibraryArchive();
    library.setContext( directory( "empty", null, null ) );
    try
    {
      library.init();
      fail( "read a missing descriptor" );
    }
    catch ( InstantiationException expected )
    {
      // The message must name the descriptor path that was looked for.
      assertTrue( expected.getMessage(), expected.getMessage().contains( "META-INF/taglib.tld" ) );
    }
  }

  @Test
  public void thePackagedDeploymentDescriptorIsCopiedIntoASeparateDeploymentDirectory() throws Exception
  {
    String settings = "<taglib deployment-version=\"1\" />";
    TagLibraryArchive library = new TagLibraryArchive();
    library.setContext( directory( "lib", "META-INF/orion-taglib.tld", settings ) );
    Context deployment = directory( "deployment", null, null );
    library.setDeploymentContext( deployment );

    // The deployment context here differs from the archive's own context.
    assertTrue( library.isSeparateDeploymentContext() );
    assertEquals( "META-INF/orion-taglib.tld", library.initDeployment() );
    // The bytes are stored unchanged at the deployment context's root, without the META-INF prefix
    // that initDeployment returned.
    assertArrayEquals( settings.getBytes( StandardCharsets.UTF_8 ), (byte[]) deployment.lookup( "orion-taglib.tld" ) );
  }
}
