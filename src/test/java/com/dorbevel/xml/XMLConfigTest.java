/*
 * Checks the round trip of an internal-settings document through InternalSettingsDescriptor. init
 * reads the document from a URL, and the getters expose each server extension provider and its
 * properties. store writes to the URL set last, so a new descriptor reads the same values back. A
 * document with another root element is rejected.
 */
package com.dorbevel.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dorbevel.server.deployment.InternalSettingsDescriptor;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XMLConfigTest
{
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  File write( String name, String text ) throws Exception
  {
    // Writes the text under the temporary folder and returns the file, for use as a descriptor's
    // URL.
    return Files.writeString( new File( folder.getRoot(), name ).toPath(), text ).toFile();
  }

  @Test
  public void readsAConfigDocumentAndStoresItBack() throws Exception
  {
    // The DOCTYPE names a remote DTD, which must not be fetched.
    File file = write( "internal-settings.xml", "<?xml version=\"1.0\"?>\n"
      + "<!DOCTYPE internal-settings SYSTEM \"http://example.invalid/internal-settings-9_04.dtd\">\n"
      + "<internal-settings>\n"
      + "  <!-- providers -->\n"
      + "  <server-extension-provider name=\"one\" class=\"a.B&amp;C\">\n"
      + "    <sep-property name=\"size\" value=\"3\" />\n"
      + "  </server-extension-provider>\n"
      + "</internal-settings>\n" );
    InternalSettingsDescriptor settings = new InternalSettingsDescriptor();
    settings.init( file.toURI().toURL() );

    // The entity in the class attribute is decoded when read, and the comment adds no provider.
    assertEquals( Arrays.asList( "a.B&C" ), settings.getServerExtensionProviders() );
    // Properties are kept per provider name, as a map from each sep-property name to its value.
    Map props = (Map) settings.getAttributes().get( "one" );
    assertEquals( "3", props.get( "size" ) );

    // The copy's directory does not exist yet, so store has to create it.
    File copy = new File( folder.getRoot(), "new/copy.xml" );
    settings.setURL( copy.toURI().toURL() );
    settings.store();
    InternalSettingsDescriptor reread = new InternalSettingsDescriptor();
    reread.init( copy.toURI().toURL() );
    assertEquals( Arrays.asList( "a.B&C" ), reread.getServerExtensionProviders() );

    try
    {
      new InternalSettingsDescriptor().init( write( "other.xml", "<data-sources/>" ).toURI().toURL() );
      fail( "wrong document type accepted" );
    }
    catch ( InstantiationException e )
    {
      // The message names both the expected root element and the one found.
      assertEquals( "Expected 'internal-settings' document, no 'data-sources'", e.getMessage() );
    }
  }
}
