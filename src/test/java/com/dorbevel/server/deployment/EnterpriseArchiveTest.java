/*
 * Deploys an enterprise archive from a temporary folder and checks how it merges three sources:
 * the standard descriptor of the unpacked archive, the server settings in its deployment folder,
 * and what it inherits from a parent archive. Each test writes its XML files with write, then
 * calls deploy, which builds the archive and runs init before initDeployment. One test stores
 * changed settings and deploys again to read them back. Another checks that an unknown module kind
 * makes deployment fail.
 */
package com.dorbevel.server.deployment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorbevel.naming.ContextUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Iterator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EnterpriseArchiveTest
{
  /**
   * JUnit gives each test a new, empty folder and deletes it afterwards, so files written by one
   * test never reach another.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private File write( String path, String text ) throws Exception
  {
    File file = new File( folder.getRoot(), path );
    // Nested paths such as shop/META-INF do not exist yet in the fresh folder, so the parents are
    // made first.
    file.getParentFile().mkdirs();
    Files.writeString( file.toPath(), text );
    return file;
  }

  /**
   * Reads the archive the way a deployment does: application.xml from the unpacked archive, the
   * server settings from the deployment folder, the rest inherited from the default application.
   */
  private EnterpriseArchive deploy( EnterpriseArchive parent ) throws Exception
  {
    EnterpriseArchive archive = EnterpriseArchive.getArchive( "shop", new File( folder.getRoot(), "shop" ).toURL(), parent, true );
    // The context and deployment URL are set before init and initDeployment. The settings of
    // deployments/shop (autocreate-tables, the library, the buyer mapping) show up only after
    // initDeployment.
    archive.setContext( ContextUtils.getContext( archive.getURL(), true ) );
    archive.setDeploymentURL( new File( folder.getRoot(), "deployments/shop" ).toURL() );
    archive.init();
    archive.initDeployment();
    return archive;
  }

  @Test
  public void readsModulesRolesAndServerSettings() throws Exception
  {
    // The parent's settings: default data source, commit coordinator with its property, and the
    // admin mapping. All of these are later asserted on the child archive.
    write( "config/application.xml", "<orion-application default-data-source=\"jdbc/Shop\">\n"
      + "  <commit-coordinator><commit-class class=\"com.example.Commit\" /><property name=\"datasource\" value=\"jdbc/2pc\" /></commit-coordinator>\n"
      + "  <security-role-mapping name=\"admin\"><group name=\"administrators\" /></security-role-mapping>\n"
      + "</orion-application>\n" );
    // The archive declares the role buyer without any mapping. Its groups and users come from the
    // deployment folder's file.
    write( "shop/META-INF/application.xml", "<!DOCTYPE application PUBLIC \"-//Sun Microsystems, Inc.//DTD J2EE Application 1.3//EN\" \"http://java.sun.com/dtd/application_1_3.dtd\">\n"
      + "<application><display-name>Shop</display-name>\n"
      + "  <module><web><web-uri>store.war</web-uri><context-root>/store</context-root></web></module>\n"
      + "  <module><ejb>orders.jar</ejb></module>\n"
      + "  <security-role><role-name>buyer</role-name></security-role>\n"
      + "</application>\n" );
    // The relative library path is resolved against the archive folder, so it becomes
    // shop/lib/extra.jar, not deployments/shop/lib/extra.jar.
    write( "deployments/shop/orion-application.xml", "<orion-application autocreate-tables=\"true\">\n"
      + "  <library path=\"lib/extra.jar\" />\n"
      + "  <security-role-mapping name=\"buyer\"><group name=\"customers\" /><user name=\"bob\" /></security-role-mapping>\n"
      + "</orion-application>\n" );

    // The parent gets only init, with no deployment folder and no parent of its own.
    EnterpriseArchive global = EnterpriseArchive.getArchive( "default", new File( folder.getRoot(), "config/application.xml" ).toURL(), null, false );
    global.init();
    EnterpriseArchive archive = deploy( global );

    assertEquals( "Shop", archive.getDisplayName() );
    Iterator web = archive.getWebApplications().iterator();
    WebModule store = (WebModule) web.next();
    // The module's name is its web-uri without the extension: store.war becomes store.
    assertEquals( "store", store.getName() );
    assertEquals( "/store", store.getContextRoot() );
    assertEquals( "orders.jar", ( (EJBModule) archive.getEJBPackages().iterator().next() ).getPath() );

    SecurityRole buyer = archive.getSecurityRole( "buyer" );
    assertEquals( Arrays.asList( "customers" ), buyer.getGroups() );
    assertEquals( Arrays.asList( "bob" ), buyer.getUsers() );
    // The archive itself never declares admin, so this mapping is inherited from the parent.
    assertEquals( Arrays.asList( "administrators" ), archive.getSecurityRole( "admin" ).getGroups() );
    assertEquals( "com.example.Commit", archive.getCommitClass() );
    // The commit coordinator's property ends up in the archive's properties.
    assertEquals( "jdbc/2pc", archive.getProperties().getProperty( "datasource" ) );
    assertEquals( "jdbc/Shop", archive.getDefaultDataSource() );
    assertTrue( archive.getAutoCreateTables() );
    assertEquals( new File( folder.getRoot(), "shop/lib/extra.jar" ).toURL(), archive.getLibraryURLs()[0] );
  }

  @Test
  public void storedSettingsAreReadAgain() throws Exception
  {
    write( "shop/META-INF/application.xml", "<application><module><ejb>orders.jar</ejb></module>"
      + "<security-role><role-name>buyer</role-name></security-role></application>" );

    // There is no parent here, and no orion-application.xml exists in deployments/shop yet.
    EnterpriseArchive archive = deploy( null );
    archive.getSecurityRole( "buyer" ).addGroup( "customers" );
    archive.setAutoCreateTables( true );
    // The role's group and the flag are written to the deployment folder, since application.xml is
    // not touched.
    archive.storeDeployment();

    // A new archive object is built, so the asserted values can only come from what was stored on
    // disk.
    EnterpriseArchive again = deploy( null );
    assertEquals( Arrays.asList( "customers" ), again.getSecurityRole( "buyer" ).getGroups() );
    assertTrue( again.getAutoCreateTables() );
  }

  @Test
  public void moduleOfUnknownKindIsRejected() throws Exception
  {
    // rar is not one of the module kinds (web, ejb, java) used elsewhere in these files.
    write( "shop/META-INF/application.xml", "<application><module><rar>x.rar</rar></module></application>" );
    try
    {
      deploy( null );
      // Reaching this line means deploy accepted the module.
      fail();
    }
    catch ( InstantiationException e )
    {
      // The message is also passed as the assertion text, so a failure shows what was actually
      // thrown.
      assertTrue( e.getMessage(), e.getMessage().contains( "<module>" ) );
    }
  }
}
