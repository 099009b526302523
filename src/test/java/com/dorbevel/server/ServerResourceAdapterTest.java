/*
 * Builds a resource adapter archive from a connector descriptor, an OC4J descriptor and a jar of
 * the adapter's class files. It deploys that archive through the admin console over ORMI into a
 * server launched from a temporary config directory, then uses the two connection factories from
 * code run in the default application. The @BeforeClass setup has to finish before any test,
 * because each test looks its factory up by JNDI location. The static server, home folder and
 * copied system properties are shared by all tests and handed to InDefaultApplication.stop at the
 * end. Because the pools live in one server for the whole class, every test closes the handles it
 * takes.
 */
package com.dorbevel.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorbevel.client.orion.Oc4jAdminConsole;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.naming.InitialContext;
import javax.resource.spi.ResourceAllocationException;
import javax.transaction.UserTransaction;

import oracle.j2ee.connector.TinyManagedConnectionFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A resource adapter (RecordingResourceAdapter in a RAR the test builds) deployed with the admin
 * console's -deployconnector into a started server, and used by code of its default application.
 * Its oc4j-ra.xml gives two connection factories of at most two connections each: eis/waiting, whose
 * pool waits a second for a connection at its maximum (fixed_wait) and which maps the caller alice
 * to eis-alice/secret and everyone else to guest/welcome, and eis/fixed, whose pool fails at once
 * there and which maps no one.
 */
public class ServerResourceAdapterTest
{
  /**
   * The ra.xml names the adapter's classes through Class.getName, so renaming a class keeps the
   * descriptor in step. It declares XA transaction support and BasicPassword authentication with
   * PasswordCredential, which the principal mapping in ORION_RA uses to supply a user and
   * password.
   */
  private static final String RA = "<connector><display-name>Recording</display-name><resourceadapter>"
    + "<managedconnectionfactory-class>" + RecordingResourceAdapter.class.getName() + "</managedconnectionfactory-class>"
    + "<connectionfactory-interface>" + RecordingResourceAdapter.Factory.class.getName() + "</connectionfactory-interface>"
    + "<connectionfactory-impl-class>" + RecordingResourceAdapter.Factory.class.getName() + "</connectionfactory-impl-class>"
    + "<connection-interface>" + RecordingResourceAdapter.Handle.class.getName() + "</connection-interface>"
    + "<connection-impl-class>" + RecordingResourceAdapter.Handle.class.getName() + "</connection-impl-class>"
    + "<transaction-support>XATransaction</transaction-support>"
    + "<authentication-mechanism><authentication-mechanism-type>BasicPassword</authentication-mechanism-type>"
    + "<credential-interface>javax.resource.spi.security.PasswordCredential</credential-interface></authentication-mechanism>"
    + "<reauthentication-support>false</reauthentication-support></resourceadapter></connector>";

  /**
   * The waitTimeout of 1 on eis/waiting is the bound that the waiting test checks as at least 1000
   * ms. eis/fixed has no security-config, which is why its connections report no login.
   */
  private static final String ORION_RA = "<oc4j-connector-factories>"
    + "<connector-factory location=\"eis/waiting\"><connection-pooling><property name=\"maxConnections\" value=\"2\" />"
    + "<property name=\"scheme\" value=\"fixed_wait\" /><property name=\"waitTimeout\" value=\"1\" /></connection-pooling>"
    + "<security-config><principal-mapping-entries><default-mapping><res-user>guest</res-user><res-password>welcome</res-password></default-mapping>"
    + "<principal-mapping-entry><initiating-user>alice</initiating-user><res-user>eis-alice</res-user><res-password>secret</res-password></principal-mapping-entry>"
    + "</principal-mapping-entries></security-config></connector-factory>"
    + "<connector-factory location=\"eis/fixed\"><connection-pooling><property name=\"maxConnections\" value=\"2\" />"
    + "<property name=\"scheme\" value=\"fixed\" /></connection-pooling></connector-factory></oc4j-connector-factories>";

  private static Properties properties;
  private static File home;
  private static ApplicationServer server;

  @BeforeClass
  public static void deploy()
    throws Exception
  {
    // A copy of the system properties taken before the server starts, handed to
    // InDefaultApplication.stop in stop.
    properties = (Properties) System.getProperties().clone();
    // The same free port goes into rmi.xml and into the ormi URL used by deploy, so the console
    // reaches this server.
    int rmiPort = InDefaultApplication.freePort();
    home = Files.createTempDirectory( "connectors" ).toFile();
    File config = new File( home, "config" );
    InDefaultApplication.write( new File( config, "server.xml" ), "<application-server><rmi-config path=\"./rmi.xml\" /><principals path=\"./principals.xml\" />"
      + "<global-application name=\"default\" path=\"application.xml\" /></application-server>" );
    InDefaultApplication.write( new File( config, "rmi.xml" ), "<rmi-server host=\"127.0.0.1\" port=\"" + rmiPort + "\" />" );
    // admin belongs to administrators so the console's -deployconnector is accepted. alice is the
    // caller whose mapping the principal test checks.
    InDefaultApplication.write( new File( config, "principals.xml" ), "<principals><groups><group name=\"administrators\" /></groups><users>"
      + "<user username=\"admin\" password=\"welcome\"><group-membership group=\"administrators\" /></user>"
      + "<user username=\"alice\" password=\"alice\" /></users></principals>" );
    InDefaultApplication.write( new File( config, "application.xml" ), "<orion-application />" );
    server = OC4JServer.launchOC4JCommandline( new String[] { "-config", new File( config, "server.xml" ).getPath(), "-verbosity", "0" } );

    // Deploying needs the running server, since the console connects to it over RMI.
    deploy( rmiPort, new File( home, "recording-source.rar" ) );
  }

  /**
   * Writes the adapter's RAR to the file and deploys it as "recording" into the server at the RMI
   * port, as the admin console's user admin (password welcome).
   */
  public static void deploy( int rmiPort, File rar )
    throws Exception
  {
    // The archive holds the two descriptors under META-INF and the adapter classes as a nested
    // recording.jar.
    ZipOutputStream zip = new ZipOutputStream( new FileOutputStream( rar ) );
    add( zip, "META-INF/ra.xml", RA.getBytes( "UTF-8" ) );
    add( zip, "META-INF/oc4j-ra.xml", ORION_RA.getBytes( "UTF-8" ) );
    add( zip, "recording.jar", adapterJar() );
    // Closing writes the zip's central directory; the console must not read the file before that.
    zip.close();
    Oc4jAdminConsole.executeCommand( new String[] { "ormi://127.0.0.1:" + rmiPort, "admin", "welcome", "-deployconnector", "-file", rar.getPath(), "-name", "recording" } );
  }

  @AfterClass
  public static void stop()
  {
    InDefaultApplication.stop( server, properties, home );
  }

  /**
   * The adapter's classes (the factory, the ones nested in it, the ones it builds on and the XA
   * resource it records with).
   */
  private static byte[] adapterJar()
    throws IOException
  {
    ByteArrayOutputStream jar = new ByteArrayOutputStream();
    ZipOutputStream zip = new ZipOutputStream( jar );
    // Only the classes listed here go into the jar, so every class the deployed adapter loads has
    // to appear in this array.
    Class[] classes = { RecordingResourceAdapter.class, RecordingResourceAdapter.Factory.class, RecordingResourceAdapter.Handle.class,
      RecordingResourceAdapter.Connection.class, RecordingXAResource.class, TinyManagedConnectionFactory.class, TinyManagedConnectionFactory.Connection.class };
    for ( int i = 0; i < classes.length; i++ )
    {
      // Turns the binary name into a resource path:
      // com.dorbevel.server.RecordingResourceAdapter$Factory becomes
      // com/dorbevel/server/RecordingResourceAdapter$Factory.class.
      String name = classes[i].getName().replace( '.', '/' ) + ".class";
      // The leading slash resolves the path from the classpath root instead of relative to the
      // class's own package.
      InputStream in = classes[i].getResourceAsStream( "/" + name );
      add( zip, name, in.readAllBytes() );
      in.close();
    }
    zip.close();
    return jar.toByteArray();
  }

  private static void add( ZipOutputStream zip, String name, byte[] data )
    throws IOException
  {
    zip.putNextEntry( new ZipEntry( name ) );
    zip.write( data );
    zip.closeEntry();
  }

  private static RecordingResourceAdapter.Factory factory( String location )
    throws Exception
  {
    // A new InitialContext on each lookup. The cast holds because ra.xml names Factory as the
    // connection-factory class.
    return (RecordingResourceAdapter.Factory) new InitialContext().lookup( location );
  }

  /**
   * A returned connection is handed out again; at the maximum of two a third request waits until
   * one is returned and gets it, and one more fails after the second of waitTimeout.
   */
  @Test( timeout = 60000 )
  public void aFixedWaitPoolReusesAConnectionAndWaitsAtItsMaximum()
    throws Exception
  {
    InDefaultApplication.run( server, () ->
    {
      RecordingResourceAdapter.Factory factory = factory( "eis/waiting" );
      RecordingResourceAdapter.Handle first = factory.getConnection();
      first.close();
      final RecordingResourceAdapter.Handle second = factory.getConnection();
      // Closing the first handle returned its connection to the pool, so the next request gets
      // that same connection.
      assertSame( first.connection, second.connection );
      RecordingResourceAdapter.Handle third = factory.getConnection();
      // With second and third both held, the pool is at its maximum of two.
      assertNotSame( second.connection, third.connection );

      // This thread returns second after about 300 ms, so the getConnection below blocks until
      // then.
      new Thread( () ->
      {
        try
        {
          Thread.sleep( 300 );
        }
        catch ( InterruptedException e )
        {
        }
        second.close();
      } ).start();
      long start = System.currentTimeMillis();
      RecordingResourceAdapter.Handle waited = factory.getConnection();
      // The bound is 250 rather than 300 because the timer starts after the thread has already
      // started, so less than the full sleep may be measured.
      assertTrue( System.currentTimeMillis() - start >= 250 );
      // The waiter receives exactly the connection that was returned.
      assertSame( second.connection, waited.connection );

      start = System.currentTimeMillis();
      try
      {
        // waited and third are held and nobody returns one, so this call waits the full
        // waitTimeout and then throws.
        factory.getConnection();
        fail( "a third connection beyond maxConnections 2" );
      }
      catch ( ResourceAllocationException e )
      {
        assertTrue( e.getMessage(), e.getMessage().contains( "timeout" ) );
        assertTrue( System.currentTimeMillis() - start >= 1000 );
      }
      // Returning both connections leaves the shared pool free for the other tests.
      waited.close();
      third.close();
      return null;
    } );
  }

  @Test( timeout = 60000 )
  public void aFixedPoolFailsAtOnceAtItsMaximum()
    throws Exception
  {
    InDefaultApplication.run( server, () ->
    {
      RecordingResourceAdapter.Factory factory = factory( "eis/fixed" );
      RecordingResourceAdapter.Handle first = factory.getConnection();
      RecordingResourceAdapter.Handle second = factory.getConnection();
      // eis/fixed maps no principals, so its connection records "none" as its login.
      assertEquals( "none", first.login() );
      try
      {
        factory.getConnection();
        fail( "a third connection beyond maxConnections 2" );
      }
      catch ( ResourceAllocationException e )
      {
        // The fixed scheme fails at once, with a message that differs from the timeout one on
        // eis/waiting.
        assertTrue( e.getMessage(), e.getMessage().contains( "maximum number of connection reached" ) );
      }
      first.close();
      second.close();
      return null;
    } );
  }

  @Test( timeout = 60000 )
  public void thePrincipalMappingGivesTheCallersConfiguredCredential()
    throws Exception
  {
    Object logins = InDefaultApplication.run( server, () ->
    {
      RecordingResourceAdapter.Handle anyone = factory( "eis/waiting" ).getConnection();
      // The first handle was taken under the thread's earlier user, which only the default mapping
      // matches. After this, the next request is made as alice.
      ThreadState.getCurrentState().user = server.getDefaultApplication().getUserManager().getUser( "alice" );
      RecordingResourceAdapter.Handle alice = factory( "eis/waiting" ).getConnection();
      anyone.close();
      alice.close();
      // The login is read after close; each handle still refers to the connection it was given.
      return anyone.login() + " " + alice.login();
    } );
    assertEquals( "guest/welcome eis-alice/secret", logins );
  }

  /**
   * A connection taken within a UserTransaction is enlisted in it: its XA resource is committed
   * with the transaction.
   */
  @Test( timeout = 60000 )
  public void aConnectionUsedInAUserTransactionIsEnlisted()
    throws Exception
  {
    // A one-element array carries the resource's name out of the lambda, whose captured locals
    // must be effectively final.
    final String[] resource = new String[1];
    Object calls = InDefaultApplication.run( server, () ->
    {
      // The shared static record is cleared under its own lock, so the expected list holds only
      // this transaction's calls.
      synchronized ( RecordingResourceAdapter.calls )
      {
        RecordingResourceAdapter.calls.clear();
      }
      UserTransaction transaction = (UserTransaction) new InitialContext().lookup( "java:comp/UserTransaction" );
      transaction.begin();
      RecordingResourceAdapter.Handle connection = factory( "eis/fixed" ).getConnection();
      resource[0] = connection.connection.resource.toString();
      connection.close();
      transaction.commit();
      return RecordingResourceAdapter.calls.toString();
    } );
    // With a single resource, the commit is one-phase and there is no prepare.
    assertEquals( "[" + resource[0] + " start, " + resource[0] + " end, " + resource[0] + " commit one-phase]", calls );
  }
}
