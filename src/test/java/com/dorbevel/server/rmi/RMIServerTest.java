package com.dorbevel.server.rmi;

import static org.junit.Assert.assertEquals;

import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.InDefaultApplication;
import com.dorbevel.server.OC4JServer;
import com.dorbevel.server.cluster.ServerIdentification;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A server started from server.xml with rmi.xml and a web site on free loopback ports, whose
 * default application has the tunnel web application of the shipped config/j2ee at /j2ee, binds an
 * object for remote use; clients in other JVMs look it up and call it over ORMI and through both
 * kinds of HTTP tunnel, as its namespace-access rules allow.
 */
public class RMIServerTest
{
  private static final String CLIENT_RESULT = "[echo:hi, thrown:boom, not found, no write access, in transaction:true, committed:true false, rolled back:true false]";

  private static ApplicationServer server;
  private static File home;
  private static Properties properties;
  private static int rmiPort;
  private static int httpPort;

  @BeforeClass
  public static void startServer()
    throws Exception
  {
    properties = (Properties) System.getProperties().clone();
    rmiPort = InDefaultApplication.freePort();
    httpPort = InDefaultApplication.freePort();

    home = Files.createTempDirectory( "rmi" ).toFile();
    InDefaultApplication.write( new File( home, "server.xml" ), "<application-server><rmi-config path=\"./rmi.xml\" /><principals path=\"./principals.xml\" />"
      + "<global-application name=\"default\" path=\"application.xml\" /><web-site path=\"./web-site.xml\" /></application-server>" );
    InDefaultApplication.write( new File( home, "rmi.xml" ), "<rmi-server host=\"127.0.0.1\" port=\"" + rmiPort + "\" />" );
    InDefaultApplication.write( new File( home, "principals.xml" ), "<principals><groups><group name=\"readers\" /></groups><users>"
      + "<user username=\"admin\" password=\"welcome\"><group-membership group=\"readers\" /></user><user username=\"eve\" password=\"e\" /></users></principals>" );
    // only the group readers may read test/, and no one may write
    InDefaultApplication.write( new File( home, "application.xml" ), "<orion-application><web-module id=\"j2ee\" path=\"j2ee\" /><namespace-access><read-access>"
      + "<namespace-resource root=\"/test\"><security-role-mapping><group name=\"readers\" /></security-role-mapping></namespace-resource>"
      + "</read-access></namespace-access></orion-application>" );
    InDefaultApplication.write( new File( home, "web-site.xml" ), "<web-site host=\"127.0.0.1\" port=\"" + httpPort + "\"><web-app application=\"default\" name=\"j2ee\" root=\"/j2ee\" /></web-site>" );
    InDefaultApplication.write( new File( home, "j2ee/WEB-INF/web.xml" ), new String( Files.readAllBytes( new File( "config/j2ee/WEB-INF/web.xml" ).toPath() ), "UTF-8" ) );

    // as OC4JServer.main does before it launches: the servlet dispatcher traces through the console
    ApplicationServer.initConsole();
    server = OC4JServer.launchOC4JCommandline( new String[] { "-config", new File( home, "server.xml" ).getPath(), "-verbosity", "0" } );
    server.getDefaultApplication().getContext().rebind( "test/Echo", new EchoImpl() );
  }

  @AfterClass
  public static void stopServer()
  {
    try
    {
      if ( server != null )
        server.destroy( "test" );
    }
    finally
    {
      InDefaultApplication.removePropertiesSince( properties );
      InDefaultApplication.delete( home );
    }
  }

  /**
   * Runs RMITestClient in a JVM of its own (with the system property, if any) and returns the
   * lines it printed.
   */
  private static List runClient( String property, String url, String user, String password )
    throws Exception
  {
    File output = new File( home, "client.out" );
    List command = new ArrayList();
    command.add( new File( System.getProperty( "java.home" ), "bin/java" ).getPath() );
    if ( property != null )
      command.add( "-D" + property );
    command.add( "-cp" );
    command.add( System.getProperty( "java.class.path" ) );
    command.add( RMITestClient.class.getName() );
    command.add( url );
    command.add( user );
    command.add( password );

    Process process = new ProcessBuilder( command ).redirectErrorStream( true ).redirectOutput( output ).start();
    if ( !process.waitFor( 40, TimeUnit.SECONDS ) )
      process.destroyForcibly().waitFor();

    return Files.readAllLines( output.toPath() );
  }

  /**
   * The transaction the server joined stays for the commit across runs of its timeout check.
   */
  @Test( timeout = 60000 )
  public void aClientLooksUpCallsAndCommitsThroughTheServer()
    throws Exception
  {
    assertEquals( CLIENT_RESULT, runClient( "pause=2500", "ormi://localhost:" + rmiPort + "/default", "admin", "welcome" ).toString() );
  }

  @Test( timeout = 60000 )
  public void aWrongPasswordIsRefused()
    throws Exception
  {
    assertEquals( "[refused]", runClient( null, "ormi://localhost:" + rmiPort + "/default", "admin", "wrong" ).toString() );
  }

  @Test( timeout = 60000 )
  public void aUserOutsideTheGroupCannotRead()
    throws Exception
  {
    assertEquals( "[no read access]", runClient( null, "ormi://localhost:" + rmiPort + "/default", "eve", "e" ).toString() );
  }

  /**
   * The lookup server lists itself and a cluster peer that is down: the client connects to the
   * one it can reach.
   */
  @Test( timeout = 60000 )
  public void aLookupURLPassesOverAListedServerThatIsDown()
    throws Exception
  {
    final ServerIdentification[] peers = { new ServerIdentification( "127.0.0.1", InDefaultApplication.freePort(), 0 ) };
    RMIServer rmiServer = server.getRMIServer();
    rmiServer.clusterService = new ClusteredRMIService( rmiServer, 0 )
    {
      public ServerIdentification[] getKnownPeers()
      {
        return peers;
      }
    };
    try
    {
      assertEquals( CLIENT_RESULT, runClient( null, "lookup:ormi://localhost:" + rmiPort + "/default", "admin", "welcome" ).toString() );
    }
    finally
    {
      rmiServer.clusterService = null;
    }
  }

  /**
   * One POST a message through the /j2ee/invoke.tunnelrmip servlet, the connection kept in the
   * HTTP session.
   */
  @Test( timeout = 60000 )
  public void theSameWorksThroughTheProxyTunnel()
    throws Exception
  {
    assertEquals( CLIENT_RESULT, runClient( null, "http:ormi://localhost:" + httpPort + "/default", "admin", "welcome" ).toString() );
  }

  /**
   * One long exchange with the /j2ee/invoke.tunnelrmi servlet: a streamed request body and an
   * unbuffered reply; a refused login ends it.
   */
  @Test( timeout = 60000 )
  public void theSameWorksThroughTheDirectTunnel()
    throws Exception
  {
    assertEquals( CLIENT_RESULT, runClient( "tunneling.shortcut=true", "http:ormi://localhost:" + httpPort + "/default", "admin", "welcome" ).toString() );
    assertEquals( "[refused]", runClient( "tunneling.shortcut=true", "http:ormi://localhost:" + httpPort + "/default", "admin", "wrong" ).toString() );
  }
}
