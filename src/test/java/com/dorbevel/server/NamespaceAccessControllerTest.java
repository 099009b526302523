/*
 * Checks NamespaceAccessController against users from an XML principals file. The rules give read
 * and write rights by namespace root, map roles to groups and users, and add an address mask. They
 * are parsed from text, written back with writeXML and parsed again, so the assertions cover both
 * reading and writing the XML. The from helper wraps an address string as an AddressContainer for
 * the write checks.
 */
package com.dorbevel.server;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorbevel.net.AddressContainer;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class NamespaceAccessControllerTest
{
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  static Node parse( String text ) throws Exception
  {
    // Returns the root element, which is what the controller's constructor takes.
    return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( new InputSource( new StringReader( text ) ) ).getDocumentElement();
  }

  static AddressContainer from( final String address )
  {
    return new AddressContainer()
    {
      public InetAddress getInetAddress()
      {
        try
        {
          // For a literal address getByName only parses the text; any failure is rethrown
          // unchecked, since getInetAddress declares none.
          return InetAddress.getByName( address );
        }
        catch ( Exception e )
        {
          throw new RuntimeException( e );
        }
      }
    };
  }

  @Test
  public void rolesMappedToGroupsAndUsersGrantAccess() throws Exception
  {
    // admin is in administrators, bob and eve in no group; only bob is named in the read rule.
    File file = Files.writeString( new File( folder.getRoot(), "principals.xml" ).toPath(), "<principals>\n"
      + "  <groups><group name=\"administrators\" /></groups>\n"
      + "  <users><user username=\"admin\" password=\"a\"><group-membership group=\"administrators\" /></user>\n"
      + "    <user username=\"bob\" password=\"b\" /><user username=\"eve\" password=\"e\" /></users>\n"
      + "</principals>\n" ).toFile();
    XMLUserManager manager = new XMLUserManager( file.toURI().toURL() );

    String rules = "<namespace-access>\n"
      + "  <read-access><namespace-resource root=\"/\"><security-role-mapping>\n"
      + "    <group name=\"administrators\" /><user name=\"bob\" />\n"
      + "  </security-role-mapping></namespace-resource></read-access>\n"
      + "  <write-access><namespace-resource root=\"/jdbc\"><security-role-mapping>\n"
      + "    <group name=\"administrators\" />\n"
      + "    <access-mask default=\"deny\"><ip-access ip=\"127.0.0.1\" mode=\"allow\" /></access-mask>\n"
      + "  </security-role-mapping></namespace-resource></write-access>\n"
      + "</namespace-access>";
    // the rules are written back and read again before they are applied
    StringWriter text = new StringWriter();
    new NamespaceAccessController( parse( rules ) ).writeXML( new PrintWriter( text ), "" );
    // Only the re-read copy is tested, so a rule that writeXML drops makes the asserts fail.
    NamespaceAccessController controller = new NamespaceAccessController( parse( text.toString() ) );
    controller.setUserManager( manager );

    // Read rights on root / cover /jdbc/x for administrators and for bob; eve matches neither.
    assertTrue( controller.hasReadAccess( "/jdbc/x", manager.getUser( "admin" ), null ) );
    assertTrue( controller.hasReadAccess( "/jdbc/x", manager.getUser( "bob" ), null ) );
    assertFalse( controller.hasReadAccess( "/jdbc/x", manager.getUser( "eve" ), null ) );

    assertTrue( controller.hasWriteAccess( "/jdbc/x", manager.getUser( "admin" ), from( "127.0.0.1" ) ) );
    assertFalse( controller.hasWriteAccess( "/jdbc/x", manager.getUser( "admin" ), from( "127.0.0.2" ) ) );
    // bob has read rights only; write rights under /jdbc go to administrators.
    assertFalse( controller.hasWriteAccess( "/jdbc/x", manager.getUser( "bob" ), from( "127.0.0.1" ) ) );
    // /other lies outside /jdbc, the only write root, so even admin from the allowed address is
    // refused.
    assertFalse( controller.hasWriteAccess( "/other", manager.getUser( "admin" ), from( "127.0.0.1" ) ) );
  }
}
