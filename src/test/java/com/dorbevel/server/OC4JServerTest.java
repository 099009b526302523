/*
 * Drives OC4JServer.launchOC4JCommandline as a command line would. The first test writes a
 * configuration with two declared applications into a temporary home, passes a -ports switch,
 * checks the running server, the port system properties and the port name list, and then destroys
 * the server. The second test checks that help and unknown switches yield no server.
 */
package com.dorbevel.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.Test;

public class OC4JServerTest
{
  @Test
  public void startsFromTheCommandLineWithPortsAndStops()
    throws Exception
  {
    File home = Files.createTempDirectory( "server" ).toFile();
    File config = new File( home, "config/server.xml" );
    config.getParentFile().mkdirs();
    FileWriter out = new FileWriter( config );
    out.write( "<application-server><global-application name=\"default\" />"
      + "<application name=\"shop\" path=\"shop\" auto-start=\"true\" />"
      + "<application name=\"idle\" path=\"idle\" auto-start=\"false\" /></application-server>" );
    out.close();
    File shop = new File( home, "config/shop/META-INF/application.xml" );
    shop.getParentFile().mkdirs();
    out = new FileWriter( shop );
    out.write( "<application><display-name>shop</display-name></application>" );
    out.close();

    ApplicationServer server = null;
    try
    {
      server = OC4JServer.launchOC4JCommandline( new String[] { "-config", config.getPath(), "-verbosity", "0", "-ports", "http:9000,rmi:9001" } );
      assertTrue( server instanceof OC4JServer );
      assertTrue( server.isAlive() && server.isInitialized() );
      assertEquals( "9000", System.getProperty( "port.http" ) );
      assertEquals( "9001", System.getProperty( "port.rmi" ) );
      // Only http is listed even though rmi was given too, so the list does not simply mirror
      // -ports.
      assertEquals( "[http]", OC4JServer.getPortNameList().toString() );
      assertEquals( 2, server.getApplications().size() );
      assertEquals( "default", server.getDefaultApplication().getName() );
    }
    finally
    {
      if ( server != null )
        server.destroy( "test" );
      // Cleared so the port properties set from -ports do not reach later tests.
      System.clearProperty( "port.http" );
      System.clearProperty( "port.rmi" );
    }
    // Reached only when the try block passed, so server is non-null here; checks that destroy
    // stopped it.
    assertFalse( server.isAlive() );
  }

  @Test
  public void helpAllAndUnknownSwitchesStartNothing()
    throws Exception
  {
    // Both return null rather than throwing.
    assertNull( OC4JServer.launchOC4JCommandline( new String[] { "-helpAll" } ) );
    assertNull( OC4JServer.launchOC4JCommandline( new String[] { "-nonsense" } ) );
  }
}
