/*
 * Checks that XMLApplicationServerConfig reads the application directory and the auto-start
 * setting from server.xml. Adding an application under an existing name and storing leaves a
 * single entry resolved against that directory, and removing it and storing drops it. Each check
 * reads the file through a new config object, so it tests what store wrote rather than the state
 * in memory.
 */
package com.dorbevel.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XMLApplicationServerConfigTest
{
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * A deployed application's entry replaces the one of the same name, and server.xml keeps it, in
   * the applications folder, with the server's setting not to start deployed applications, until it
   * is undeployed.
   */
  @Test
  public void deployedApplicationReplacesItsEntry() throws Exception
  {
    File file = new File( folder.getRoot(), "server.xml" );
    // application-directory "../apps" is relative to the folder of server.xml, so it resolves to a
    // sibling apps folder.
    Files.writeString( file.toPath(), "<application-server application-directory=\"../apps\" auto-start-applications=\"false\">\n"
      + "\t<application name=\"shop\" path=\"old/shop.ear\" />\n</application-server>\n" );
    XMLApplicationServerConfig config = new XMLApplicationServerConfig( file.toURI().toURL() );
    assertFalse( config.getAutoStartApplications() );
    assertEquals( new File( folder.getRoot().getParentFile(), "apps" ).getCanonicalPath(), new File( config.getApplicationDirectory() ).getCanonicalPath() );

    // A relative path "shop.ear", with auto-start taken from the config (false here), replaces the
    // entry named shop.
    config.addApplicationConfigReference( new ApplicationConfigReference( null, "shop", "shop.ear", config.getAutoStartApplications(), config.getApplicationDirectoryString(), null ) );
    config.store();

    List applications = new XMLApplicationServerConfig( file.toURI().toURL() ).getApplications();
    assertEquals( 1, applications.size() );
    ApplicationConfigReference shop = (ApplicationConfigReference) applications.get( 0 );
    // The entry now resolves to apps/shop.ear rather than old/shop.ear, which shows the old entry
    // was replaced.
    assertEquals( new File( folder.getRoot().getParentFile(), "apps/shop.ear" ).getCanonicalPath(), new File( shop.getURL().getFile() ).getCanonicalPath() );
    assertFalse( shop.isAutoStart() );
    assertFalse( new XMLApplicationServerConfig( file.toURI().toURL() ).getAutoStartApplications() );

    // undeployed, it is gone from server.xml
    config.removeApplicationConfigReference( "shop" );
    config.store();
    assertEquals( 0, new XMLApplicationServerConfig( file.toURI().toURL() ).getApplications().size() );
  }
}
