/*
 * Starts one server for all tests of the class and checks its default application over HTTP and
 * through code run on the server's own threads. start writes the principals, web-site and
 * application config and a web.xml that maps two servlets, then launches the server. stop destroys
 * the server, clears a property its managed objects set and deletes the files. Servlet answers are
 * read with get. Role and login checks run through InDefaultApplication.run on a pool thread with
 * the default application set. The last test calls the namespace access controller directly with
 * the server's users.
 */
package com.dorbevel.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorbevel.io.IOUtils;
import com.dorbevel.security.RoleManager;
import com.dorbevel.security.User;
import com.dorbevel.security.UserManager;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import javax.naming.InitialContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The default application of a started server: what its code finds through new InitialContext(),
 * a transaction its servlet leaves open, the users of the server's principals file in the roles of
 * its security-role-mappings, and its namespace-access rules.
 */
public class DefaultApplicationTest
{
  /**
   * Shared by every test and set once in start; stop relies on home and server.
   */
  private static File home;
  private static int port;
  private static ApplicationServer server;

  @BeforeClass
  public static void start()
    throws Exception
  {
    home = Files.createTempDirectory( "application" ).toFile();
    // Kept in a field because get builds each request URL from it.
    port = InDefaultApplication.freePort();
    File config = new File( home, "config" );
    InDefaultApplication.write( new File( config, "server.xml" ), "<application-server><principals path=\"./principals.xml\" />"
      + "<global-application name=\"default\" path=\"application.xml\" /><web-site path=\"./web-site.xml\" /></application-server>" );
    // admin belongs to administrators and bob to no group; the role and access checks below depend
    // on this.
    InDefaultApplication.write( new File( config, "principals.xml" ), "<principals><groups><group name=\"administrators\" /></groups><users>"
      + "<user username=\"admin\" password=\"welcome\"><group-membership group=\"administrators\" /></user>"
      + "<user username=\"bob\" password=\"b\" /></users></principals>" );
    InDefaultApplication.write( new File( config, "web-site.xml" ), "<web-site host=\"127.0.0.1\" port=\"" + port + "\"><default-web-app application=\"default\" name=\"site\" /></web-site>" );
    // managers maps to the administrators group and auditors to the user bob, while read access
    // under /jdbc is limited to administrators.
    InDefaultApplication.write( new File( config, "application.xml" ), "<orion-application><web-module id=\"site\" path=\"site\" />"
      + "<security-role-mapping name=\"managers\"><group name=\"administrators\" /></security-role-mapping>"
      + "<security-role-mapping name=\"auditors\"><user name=\"bob\" /></security-role-mapping>"
      + "<namespace-access><read-access><namespace-resource root=\"/jdbc\"><security-role-mapping><group name=\"administrators\" />"
      + "</security-role-mapping></namespace-resource></read-access></namespace-access></orion-application>" );
    InDefaultApplication.write( new File( config, "site/WEB-INF/web.xml" ), "<web-app>"
      + "<servlet><servlet-name>probe</servlet-name><servlet-class>com.dorbevel.server.NamingProbeServlet</servlet-class></servlet>"
      + "<servlet-mapping><servlet-name>probe</servlet-name><url-pattern>/probe</url-pattern></servlet-mapping>"
      + "<servlet><servlet-name>open</servlet-name><servlet-class>com.dorbevel.server.OpenTransactionServlet</servlet-class></servlet>"
      + "<servlet-mapping><servlet-name>open</servlet-name><url-pattern>/open</url-pattern></servlet-mapping>"
      + "<env-entry><env-entry-name>greeting</env-entry-name><env-entry-type>java.lang.String</env-entry-type><env-entry-value>hello</env-entry-value></env-entry></web-app>" );
    // as OC4JServer.main does before it
    ApplicationServer.initConsole();
    server = OC4JServer.launchOC4JCommandline( new String[] { "-config", new File( config, "server.xml" ).getPath(), "-verbosity", "0" } );
  }

  @AfterClass
  public static void stop()
  {
    // server stays null if start failed before the launch, and then only the files are deleted.
    if ( server != null )
      server.destroy( "test" );
    // set by the server's managed objects
    System.clearProperty( "javax.management.builder.initial" );
    InDefaultApplication.delete( home );
  }

  /**
   * The status of a GET of the path, and the body after it when it is 200.
   */
  private static String get( String path )
    throws Exception
  {
    HttpURLConnection connection = (HttpURLConnection) new URL( "http://127.0.0.1:" + port + path ).openConnection();
    int status = connection.getResponseCode();
    // The body is read only for 200, since getInputStream throws on error statuses; answers look
    // like "200 hello" or "404".
    String answer = status == 200 ? status + " " + new String( IOUtils.getContent( connection.getInputStream() ), "UTF-8" ) : String.valueOf( status );
    connection.disconnect();
    return answer;
  }

  @Test( timeout = 60000 )
  public void aServletOfTheDefaultApplicationFindsItsEnvironmentEntries()
    throws Exception
  {
    assertEquals( "200 hello", get( "/probe?name=java:comp/env/greeting" ) );
    // A name with no binding makes the probe answer 404.
    assertEquals( "404", get( "/probe?name=java:comp/env/missing" ) );
  }

  @Test( timeout = 60000 )
  public void aTransactionAServletLeavesOpenIsRolledBackWhenTheRequestEnds()
    throws Exception
  {
    // the second request may run on the same thread: it can begin again
    assertEquals( "200 ", get( "/open" ) );
    assertEquals( "200 ", get( "/open" ) );
    // The servlet records its calls in a static list; each request starts, ends and is then rolled
    // back by the server, giving these six entries in order.
    assertEquals( "[A start, A end, A rollback, A start, A end, A rollback]", OpenTransactionServlet.CALLS.toString() );
  }

  @Test( timeout = 60000 )
  public void usersOfThePrincipalsFileLogInAndHaveTheirMappedRoles()
    throws Exception
  {
    // Naming lookups need a thread whose contextContainer is the default application, so the code
    // runs through InDefaultApplication.run, which returns its result and rethrows its failure
    // here.
    Object user = InDefaultApplication.run( server, () ->
    {
      RoleManager roles = (RoleManager) new InitialContext().lookup( "java:comp/RoleManager" );
      UserManager users = (UserManager) new InitialContext().lookup( "java:comp/UserManager" );
      assertTrue( roles.isPrincipalInRole( users.getUser( "admin" ), "managers" ) );
      // bob is in no group, so managers is refused, while his direct user mapping grants auditors.
      assertFalse( roles.isPrincipalInRole( users.getUser( "bob" ), "managers" ) );
      assertTrue( roles.isPrincipalInRole( users.getUser( "bob" ), "auditors" ) );
      try
      {
        // A wrong password must throw and leave no user on the thread.
        roles.login( "admin", "wrong" );
        fail( "a wrong password was taken" );
      }
      catch ( SecurityException e )
      {
        assertNull( ThreadState.getCurrentState().user );
      }
      roles.login( "admin", "welcome" );
      // Read while still on the pool thread, before run resets the thread state.
      return ThreadState.getCurrentState().user;
    } );
    assertEquals( "admin", ( (User) user ).getName() );
  }

  @Test( timeout = 60000 )
  public void theNamespaceAccessRulesOfItsConfigApplyToTheServersUsers()
  {
    NamespaceAccessController controller = server.getDefaultApplication().getContext().getNamespaceAccessController();
    UserManager users = server.getUserManager();
    // The controller is called directly on the test thread with a null address, since these read
    // rules carry no address mask.
    assertTrue( controller.hasReadAccess( "/jdbc/orders", users.getUser( "admin" ), null ) );
    assertFalse( controller.hasReadAccess( "/jdbc/orders", users.getUser( "bob" ), null ) );
  }
}
