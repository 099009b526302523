/*
 * Checks XMLUserManager in two ways: through a server whose server.xml points at a principals
 * file, and directly on a file. It covers authentication against stored passwords, including
 * XML-escaped ones, group membership, users created at run time, group permissions, deactivated
 * users and duplicate names. Each store is followed by reading the file with a new XMLUserManager,
 * so the checks cover what was written.
 */
package com.dorbevel.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorbevel.security.Group;
import com.dorbevel.security.SecuritySensitive;
import com.dorbevel.security.User;
import com.dorbevel.security.UserAlreadyExistsException;
import com.dorbevel.security.UserManager;

import java.io.File;
import java.nio.file.Files;
import java.util.PropertyPermission;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XMLUserManagerTest
{
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  File write( String name, String text ) throws Exception
  {
    // Writes the text into the test's temporary folder and returns the file.
    return Files.writeString( new File( folder.getRoot(), name ).toPath(), text ).toFile();
  }

  @Test
  public void theServerAuthenticatesTheUsersOfItsPrincipalsFile() throws Exception
  {
    // The password attribute escapes its ampersand, and the asserts below show the user manager
    // reads the unescaped value.
    write( "principals.xml", "<?xml version=\"1.0\"?>\n<principals>\n"
      + "  <groups><group name=\"administrators\"><description>Admins</description></group></groups>\n"
      + "  <users><user username=\"admin\" password=\"s&amp;cret\"><group-membership group=\"administrators\" /></user></users>\n"
      + "</principals>\n" );
    File config = write( "server.xml", "<?xml version=\"1.0\"?>\n<application-server>\n"
      + "  <principals path=\"./principals.xml\" />\n  <global-application name=\"default\" />\n</application-server>\n" );

    ApplicationServer server = ApplicationServer.launchCommandline( new String[] { "-config", config.getPath(), "-verbosity", "0" } );
    try
    {
      UserManager manager = server.getDefaultApplication().getUserManager();
      User admin = manager.getUser( "admin" );
      assertTrue( admin.authenticate( "s&cret" ) );
      assertFalse( admin.authenticate( "secret" ) );
      Group administrators = manager.getGroup( "administrators" );
      assertTrue( admin.isMemberOf( administrators ) );
      // SecuritySensitive.global() decodes "->admin" to admin's password as read from the file.
      assertEquals( "s&cret", SecuritySensitive.global().decode( "->admin" ) );

      // a user created at run time is written to the file and read back from it
      User guest = manager.createUser( "guest", "pw" );
      guest.addToGroup( administrators );
      // store writes the new user and its membership to principals.xml, which the new
      // XMLUserManager below then reads.
      manager.store();
      XMLUserManager reread = new XMLUserManager( new File( folder.getRoot(), "principals.xml" ).toURI().toURL() );
      assertTrue( reread.getUser( "guest" ).authenticate( "pw" ) );
      assertTrue( reread.getUser( "guest" ).isMemberOf( reread.getGroup( "administrators" ) ) );
      assertTrue( reread.getUser( "admin" ).authenticate( "s&cret" ) );
      // The group's description is written back too.
      assertTrue( Files.readString( new File( folder.getRoot(), "principals.xml" ).toPath() ).contains( "<description>Admins</description>" ) );

      // server.xml keeps its principals element when it is stored
      XMLApplicationServerConfig serverConfig = (XMLApplicationServerConfig) server.getConfig();
      // Storing server.xml rewrites the principals element with its original relative path.
      serverConfig.store();
      assertEquals( "./principals.xml", new XMLApplicationServerConfig( config.toURI().toURL() ).getUserManagerInfo().getProperty( "path" ) );
    }
    finally
    {
      server.destroy( "test" );
    }
  }

  @Test
  public void usersFindGroupsListedAfterThemAndTheirPermissions() throws Exception
  {
    // Users come before groups here, so u's membership in readers has to resolve against a group
    // that is read later.
    File file = write( "principals.xml", "<principals>\n"
      + "  <users><user username=\"u\" password=\"p\"><group-membership group=\"readers\" /></user>\n"
      + "    <user username=\"off\" password=\"p\" deactivated=\"true\" /></users>\n"
      + "  <groups><group name=\"readers\"><permission type=\"java.util.PropertyPermission\" name=\"a.*\" action=\"read\" /></group></groups>\n"
      + "</principals>\n" );
    XMLUserManager manager = new XMLUserManager( file.toURI().toURL() );

    ApplicationServerUser user = (ApplicationServerUser) manager.getUser( "u" );
    assertTrue( user.isMemberOf( manager.getGroup( "readers" ) ) );
    // The permission name a.* with action read covers reading a.b but not writing it.
    assertTrue( user.hasPermission( new PropertyPermission( "a.b", "read" ) ) );
    assertFalse( user.hasPermission( new PropertyPermission( "a.b", "write" ) ) );
    // A deactivated user fails authentication even with its own password.
    assertFalse( manager.getUser( "off" ).authenticate( "p" ) );

    try
    {
      manager.createUser( "u", "other" );
      fail( "a second user named u was created" );
    }
    catch ( UserAlreadyExistsException e )
    {
      // The refused creation leaves the existing user's password unchanged.
      assertTrue( manager.getUser( "u" ).authenticate( "p" ) );
    }

    // the permissions survive a store
    manager.store();
    // a.c was not checked before the store, so this shows the wildcard permission itself came
    // back.
    assertTrue( new XMLUserManager( file.toURI().toURL() ).getGroup( "readers" ).hasPermission( new PropertyPermission( "a.c", "read" ) ) );
  }
}
