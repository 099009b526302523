/*
 * Starts one application server for the whole class in a temporary home, from a generated
 * server.xml whose rmi.xml and default-web-site.xml listen on two free loopback ports. Each test
 * then drives the admin console as a separate java process through console, which puts the ormi
 * URL, the admin user and a password before the command. Tests check the process's exit code and
 * merged output, the server's own view of its applications, files under home, and HTTP answers
 * that get fetches from the web site. The server and home live across all tests, so each test
 * deploys under its own name and context root.
 */
package com.dorbevel.client.orion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.InDefaultApplication;
import com.dorbevel.server.OC4JServer;
import com.dorbevel.server.administration.DefaultApplicationServerAdministrator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.resource.spi.ConnectionManager;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.j2ee.connector.TinyManagedConnectionFactory;
import oracle.oc4j.admin.jmx.server.Oc4jMBeanServerFactory;
import oracle.oc4j.admin.jmx.shared.deploy.Constants;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The admin console, run as its user runs it (main, in a JVM of its own), against a server started
 * from server.xml with RMI, a data source and a web site named default-web-site on free loopback
 * ports.
 */
public class Oc4jAdminConsoleTest
{
  private static ApplicationServer server;
  /**
   * Temporary folder holding config, applications, application-deployments and console.out. The
   * console process also runs with this as its working folder, so relative paths such as the rar's
   * bare name resolve here.
   */
  private static File home;
  /**
   * System properties as they were before the server started, so stopServer can remove every
   * property added since.
   */
  private static Properties properties;
  /**
   * Port written into rmi.xml and put into the ormi URL that console passes.
   */
  private static int rmiPort;
  /**
   * Port of default-web-site.xml, requested by get.
   */
  private static int httpPort;

  /**
   * The servlet of the web module of the deployed archives.
   */
  public static class Hello
    extends HttpServlet
  {
    /**
     * The body carries the request's context path, so it tells which deployment served the
     * request.
     */
    protected void doGet( HttpServletRequest request, HttpServletResponse response )
      throws IOException
    {
      response.setContentType( "text/plain" );
      response.getWriter().print( "hello from " + request.getContextPath() );
    }
  }

  /**
   * Same servlet mapping but a different body, so a redeployed archive can be told apart from the
   * first one.
   */
  public static class HelloAgain
    extends Hello
  {
    protected void doGet( HttpServletRequest request, HttpServletResponse response )
      throws IOException
    {
      // Unlike Hello, it sets no content type; the tests compare only the status and the body.
      response.getWriter().print( "hello again from " + request.getContextPath() );
    }
  }

  @BeforeClass
  public static void startServer()
    throws Exception
  {
    properties = (Properties) System.getProperties().clone();
    // Two separate free ports, one for RMI and one for HTTP.
    rmiPort = InDefaultApplication.freePort();
    httpPort = InDefaultApplication.freePort();

    home = Files.createTempDirectory( "admin" ).toFile();
    // The directories are relative to the config folder, so deployed archives land in
    // home/applications and expanded files in home/application-deployments, the paths the undeploy
    // and upload tests check.
    write( "config/server.xml", "<application-server application-directory=\"../applications\" deployment-directory=\"../application-deployments\">"
      + "<rmi-config path=\"./rmi.xml\" /><principals path=\"./principals.xml\" />"
      + "<global-application name=\"default\" path=\"application.xml\" /><web-site path=\"./default-web-site.xml\" /></application-server>" );
    write( "config/rmi.xml", "<rmi-server host=\"127.0.0.1\" port=\"" + rmiPort + "\" />" );
    // The admin user with password welcome, in administrators, is the login every console run
    // uses; any other password is refused, as aWrongPasswordEndsWithCode1 expects.
    write( "config/principals.xml", "<principals><groups><group name=\"administrators\" /></groups>"
      + "<users><user username=\"admin\" password=\"welcome\"><group-membership group=\"administrators\" /></user></users></principals>" );
    // the default application binds its data source while it starts
    write( "config/application.xml", "<orion-application><data-sources path=\"./data-sources.xml\" /></orion-application>" );
    write( "config/data-sources.xml", "<data-sources><data-source class=\"com.dorbevel.sql.DriverManagerDataSource\" name=\"test\" location=\"jdbc/test\""
      + " connection-driver=\"org.postgresql.Driver\" url=\"jdbc:postgresql://127.0.0.1:5432/test\" username=\"postgres\" /></data-sources>" );
    // The deploy commands bind their web modules with -bindWebApp default-web-site.
    write( "config/default-web-site.xml", "<web-site host=\"127.0.0.1\" port=\"" + httpPort + "\" display-name=\"Default Web Site\" />" );

    // as OC4JServer.main does before it launches: the servlet dispatcher traces through the console
    ApplicationServer.initConsole();
    // The returned server is what the tests query in this JVM (getApplication,
    // getDefaultApplication, getVersion).
    server = OC4JServer.launchOC4JCommandline( new String[] { "-config", new File( home, "config/server.xml" ).getPath(), "-verbosity", "0" } );
  }

  @AfterClass
  public static void stopServer()
  {
    // The finally block runs even when destroy throws, so the properties are restored and the
    // temporary home is deleted either way.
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

  @Test( timeout = 60000 )
  public void versionPrintsTheClientsAndTheServersVersion()
    throws Exception
  {
    // A null option adds no JVM flag to the console's command line.
    Run run = console( null, "localhost", "welcome", new String[] { "-version" } );

    assertEquals( run.output, 0, run.exitCode );
    // The expected server version is read in process from the same server, so the second line
    // matches whatever it reports; each line ends in a single \n.
    assertEquals( "admin.jar version: 10.1.2.0.2\noc4j server version: " + new DefaultApplicationServerAdministrator( server ).getVersion() + "\n", run.output );
  }

  /**
   * Java RMI accepts the administrator's remote interface: each of its methods declares
   * RemoteException.
   */
  @Test( timeout = 60000 )
  public void theAdministratorExportsOverJavaRMI()
    throws Exception
  {
    DefaultApplicationServerAdministrator administrator = new DefaultApplicationServerAdministrator( server );

    // Port 0 lets RMI choose any free port; exporting throws if the remote interface does not meet
    // RMI's rules. Unexporting at once with force set leaves nothing listening.
    UnicastRemoteObject.exportObject( administrator, 0 );
    UnicastRemoteObject.unexportObject( administrator, true );
  }

  /**
   * A server on this machine gets the archive's path; the Deployer MBean's undeploy takes the
   * application, its web binding and its files away again.
   */
  @Test( timeout = 60000 )
  public void aDeployedEarServesItsServletUntilTheDeployerMBeanUndeploysIt()
    throws Exception
  {
    File ear = ear( "local", "/local", Hello.class );
    Run run = console( null, "localhost", "welcome", new String[] { "-deploy", "-file", ear.getPath(), "-deploymentName", "local", "-bindWebApp", "default-web-site" } );

    assertEquals( run.output, 0, run.exitCode );
    // Host localhost is this machine to the console, so the server is given the archive's path and
    // no upload message appears.
    assertFalse( run.output, run.output.contains( "Uploading" ) );
    assertTrue( run.output, run.output.contains( "Application Deployer for local COMPLETES" ) );
    assertNotNull( server.getApplication( "local", null ) );
    assertEquals( "200 hello from /local", get( "/local/hello" ) );

    // Invoked on the MBean server of this JVM, not through the console; the signature array must
    // name undeploy's (String, boolean) parameters exactly.
    Oc4jMBeanServerFactory.getMBeanServer().invoke( Constants.DEPLOYER_OBJECT_NAME, "undeploy", new Object[] { "local", Boolean.FALSE }, new String[] { String.class.getName(), "boolean" } );
    File deployed = new File( home, "applications/local.ear" );
    File deploymentFolder = new File( home, "application-deployments/local" );
    // The loop lets the removal finish after invoke returns: it polls every 100 ms for at most 20
    // s, and the asserts below run either way.
    for ( long end = System.currentTimeMillis() + 20000; deploymentFolder.exists() && System.currentTimeMillis() < end; )
      Thread.sleep( 100 );

    assertNull( server.getApplication( "local", null ) );
    assertFalse( deployed.exists() || deploymentFolder.exists() );
    // server.xml is read back as text, and no occurrence of local may remain in it.
    assertFalse( new String( Files.readAllBytes( new File( home, "config/server.xml" ).toPath() ), "UTF-8" ).contains( "local" ) );
    // Only the first three characters, the status, are compared; the 404 body is not checked.
    assertEquals( 404, Integer.parseInt( get( "/local/hello" ).substring( 0, 3 ) ) );
  }

  /**
   * A second deploy under the same name replaces the application: its new servlet answers at once.
   */
  @Test( timeout = 60000 )
  public void aRedeployedEarServesItsNewServlet()
    throws Exception
  {
    // One argument array serves both deploys. ear writes again-source.ear each time, so the second
    // ear call below overwrites the very file this array names.
    String[] deploy = { "-deploy", "-file", ear( "again", "/again", Hello.class ).getPath(), "-deploymentName", "again", "-bindWebApp", "default-web-site" };
    assertEquals( 0, console( null, "localhost", "welcome", deploy ).exitCode );
    assertEquals( "200 hello from /again", get( "/again/hello" ) );

    // The returned File is the same path already held in deploy.
    ear( "again", "/again", HelloAgain.class );
    Run run = console( null, "localhost", "welcome", deploy );
    assertEquals( run.output, 0, run.exitCode );
    // The GET follows the redeploy directly, with no waiting.
    assertEquals( "200 hello again from /again", get( "/again/hello" ) );
  }

  /**
   * A redeploy that keeps the previous deployment and fails leaves that deployment serving.
   */
  @Test( timeout = 60000 )
  public void aFailedRedeployThatKeepsThePreviousLeavesItServing()
    throws Exception
  {
    assertEquals( 0, console( null, "localhost", "welcome", new String[] { "-deploy", "-file", ear( "kept", "/kept", Hello.class ).getPath(), "-deploymentName", "kept", "-bindWebApp", "default-web-site" } ).exitCode );
    // A plain text file in home with a .ear name, which the deploy below cannot open as an
    // archive.
    write( "broken.ear", "not an archive" );
    // The -D option goes to the console's JVM as a system property. The deploy targets the
    // existing name kept and binds no web app.
    Run run = console( "-DDO_NOT_UNDEPLOY_PREVIOUS=true", "localhost", "welcome", new String[] { "-deploy", "-file", new File( home, "broken.ear" ).getPath(), "-deploymentName", "kept" } );

    // Any nonzero code counts as failure.
    assertTrue( run.output, run.exitCode != 0 );
    assertEquals( "200 hello from /kept", get( "/kept/hello" ) );
  }

  /**
   * The console's JVM takes its own name and localhost for 127.0.0.2 (a hosts file of its own), so
   * the server, reached on 127.0.0.1 by a host name, is another machine to it: the archive is
   * uploaded.
   */
  @Test( timeout = 60000 )
  public void aServerAddressedByAnotherHostsNameGetsTheArchiveUploaded()
    throws Exception
  {
    File hosts = new File( home, "hosts" );
    // jdk.net.hosts.file, given below, makes the console's JVM resolve names from this file alone.
    write( "hosts", "127.0.0.2 localhost\n127.0.0.2 " + InetAddress.getLocalHost().getHostName() + "\n127.0.0.1 admin-server\n" );
    File ear = ear( "remote", "/remote", Hello.class );
    Run run = console( "-Djdk.net.hosts.file=" + hosts.getPath(), "admin-server", "welcome",
      new String[] { "-deploy", "-file", ear.getPath(), "-deploymentName", "remote", "-bindWebApp", "default-web-site" } );

    assertEquals( run.output, 0, run.exitCode );
    // The upload message must be the console's first output line and names the archive by its
    // absolute path.
    assertTrue( run.output, run.output.startsWith( "Uploading file " + ear.getAbsolutePath() + " to oc4j server side\n" ) );
    assertNotNull( server.getApplication( "remote", null ) );
    // The uploaded copy is stored as home/applications/remote.ear.
    assertTrue( new File( home, "applications/remote.ear" ).isFile() );
    assertEquals( "200 hello from /remote", get( "/remote/hello" ) );
  }

  /**
   * A resource adapter goes into the default application: its connection factory is bound at the
   * location oc4j-ra.xml gives.
   */
  @Test( timeout = 60000 )
  public void aDeployedResourceAdapterBindsItsConnectionFactory()
    throws Exception
  {
    File rar = new File( home, "tiny-source.rar" );
    ZipOutputStream zip = new ZipOutputStream( new FileOutputStream( rar ) );
    // All four connection types are java.lang.Object, and the managed connection factory class
    // comes from the test class path.
    add( zip, "META-INF/ra.xml", ( "<connector><display-name>Tiny</display-name><resourceadapter><managedconnectionfactory-class>"
      + TinyManagedConnectionFactory.class.getName() + "</managedconnectionfactory-class>"
      + "<connectionfactory-interface>java.lang.Object</connectionfactory-interface><connectionfactory-impl-class>java.lang.Object</connectionfactory-impl-class>"
      + "<connection-interface>java.lang.Object</connection-interface><connection-impl-class>java.lang.Object</connection-impl-class>"
      + "<transaction-support>NoTransaction</transaction-support><reauthentication-support>false</reauthentication-support></resourceadapter></connector>" ).getBytes( "UTF-8" ) );
    // oc4j-ra.xml gives the JNDI location eis/tiny under which the factory is expected.
    add( zip, "META-INF/oc4j-ra.xml", "<oc4j-connector-factories><connector-factory location=\"eis/tiny\" /></oc4j-connector-factories>".getBytes( "UTF-8" ) );
    zip.close();
    // rar.getName() is a bare file name; it resolves because console starts the JVM in home.
    Run run = console( null, "localhost", "welcome", new String[] { "-deployconnector", "-file", rar.getName(), "-name", "tiny" } );

    assertEquals( run.output, 0, run.exitCode );
    assertTrue( run.output, run.output.contains( "Connector Module Deployer for tiny COMPLETES" ) );
    // The server keeps its copy of the rar as connectors/tiny/tiny.rar under home.
    assertTrue( new File( home, "connectors/tiny/tiny.rar" ).isFile() );
    // Looked up in the default application's context in this JVM; the object bound at eis/tiny
    // must be a ConnectionManager.
    assertTrue( server.getDefaultApplication().getContext().lookup( "eis/tiny" ) instanceof ConnectionManager );
  }

  @Test( timeout = 60000 )
  public void aDeployWithoutFileEndsWithCode11()
    throws Exception
  {
    // The command has no -file, so the console fails while checking its arguments.
    Run run = console( null, "localhost", "welcome", new String[] { "-deploy", "-deploymentName", "none" } );

    assertEquals( 11, run.exitCode );
    assertEquals( "Error: miss argument: -file\n", run.output );
  }

  /**
   * The refused login is a naming error without an I/O cause: the console's general code.
   */
  @Test( timeout = 60000 )
  public void aWrongPasswordEndsWithCode1()
    throws Exception
  {
    Run run = console( null, "localhost", "wrong", new String[] { "-version" } );

    assertEquals( 1, run.exitCode );
    // The whole output must be exactly this one line.
    assertEquals( "Error: Unable to find java:comp/ServerAdministrator: Invalid username/password for default (admin)\n", run.output );
  }

  /**
   * The exit code and the merged standard output and error text of one console process.
   */
  private static class Run
  {
    int exitCode;
    String output;
  }

  /**
   * Runs Oc4jAdminConsole.main in a JVM of its own (with the option, if any), in the folder home
   * (not the server's working folder), against the server's RMI port on the host.
   */
  private static Run console( String option, String host, String password, String[] command )
    throws Exception
  {
    // Every run writes the same console.out in home, replacing the previous run's output.
    File output = new File( home, "console.out" );
    List arguments = new ArrayList();
    // The java launcher and class path of the JVM running the tests, so the console sees the same
    // classes, the Hello servlets among them.
    arguments.add( new File( System.getProperty( "java.home" ), "bin/java" ).getPath() );
    // The option goes before -cp, so the launcher takes it as a JVM option, not as a console
    // argument.
    if ( option != null )
      arguments.add( option );
    arguments.add( "-cp" );
    arguments.add( System.getProperty( "java.class.path" ) );
    arguments.add( Oc4jAdminConsole.class.getName() );
    // The console's fixed leading arguments are the URL, the user and the password; the command
    // follows them.
    arguments.add( "ormi://" + host + ":" + rmiPort );
    arguments.add( "admin" );
    arguments.add( password );
    for ( int i = 0; i < command.length; i++ )
      arguments.add( command[i] );

    // Standard error is merged into standard output and both go to a file, so nothing is read
    // until the process ends and no pipe can fill and block it.
    Process process = new ProcessBuilder( arguments ).directory( home ).redirectErrorStream( true ).redirectOutput( output ).start();
    // A console still running after 40 s is killed; exitValue then reports the killed process's
    // code.
    if ( !process.waitFor( 40, TimeUnit.SECONDS ) )
      process.destroyForcibly().waitFor();

    Run run = new Run();
    run.exitCode = process.exitValue();
    run.output = new String( Files.readAllBytes( output.toPath() ), "UTF-8" );
    return run;
  }

  /**
   * An EAR with one web module, web.war at the root, whose servlet answers /hello.
   */
  private static File ear( String name, String root, Class servlet )
    throws IOException
  {
    ByteArrayOutputStream war = new ByteArrayOutputStream();
    ZipOutputStream zip = new ZipOutputStream( war );
    add( zip, "WEB-INF/web.xml", ( "<web-app><servlet><servlet-name>hello</servlet-name><servlet-class>" + servlet.getName() + "</servlet-class></servlet>"
      + "<servlet-mapping><servlet-name>hello</servlet-name><url-pattern>/hello</url-pattern></servlet-mapping></web-app>" ).getBytes( "UTF-8" ) );
    // Turns the binary name into a class-path resource, e.g.
    // com.dorbevel.client.orion.Oc4jAdminConsoleTest$Hello becomes
    // com/dorbevel/client/orion/Oc4jAdminConsoleTest$Hello.class; the leading slash makes the
    // lookup start at the class path root.
    String classFile = servlet.getName().replace( '.', '/' ) + ".class";
    InputStream in = servlet.getResourceAsStream( "/" + classFile );
    add( zip, "WEB-INF/classes/" + classFile, in.readAllBytes() );
    in.close();
    zip.close();

    // Named name-source.ear in home, so deploying the same name again overwrites this file.
    File file = new File( home, name + "-source.ear" );
    zip = new ZipOutputStream( new FileOutputStream( file ) );
    // The context root sets the path prefix that get uses, as in /local/hello.
    add( zip, "META-INF/application.xml", ( "<application><display-name>" + name + "</display-name>"
      + "<module><web><web-uri>web.war</web-uri><context-root>" + root + "</context-root></web></module></application>" ).getBytes( "UTF-8" ) );
    add( zip, "web.war", war.toByteArray() );
    zip.close();
    return file;
  }

  /**
   * Writes one whole entry per call; the caller closes the stream.
   */
  private static void add( ZipOutputStream zip, String name, byte[] data )
    throws IOException
  {
    zip.putNextEntry( new ZipEntry( name ) );
    zip.write( data );
    zip.closeEntry();
  }

  /**
   * The status and the body of a GET of the path on the web site.
   */
  private static String get( String path )
    throws IOException
  {
    HttpURLConnection connection = (HttpURLConnection) new URL( "http://127.0.0.1:" + httpPort + path ).openConnection();
    int status = connection.getResponseCode();
    // HttpURLConnection throws from getInputStream for error statuses, so for 400 and above the
    // error stream is read instead; it can be null, giving an empty body.
    InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
    String body = in == null ? "" : new String( in.readAllBytes(), "UTF-8" );
    if ( in != null )
      in.close();
    connection.disconnect();
    // The status and body are joined by one space, e.g. 200 hello from /local.
    return status + " " + body;
  }

  private static void write( String path, String text )
    throws Exception
  {
    // The path is relative to home, as in config/rmi.xml.
    InDefaultApplication.write( new File( home, path ), text );
  }
}
