/*
 * Starts one server for the class from a config directory written into a temporary home. The
 * config holds RMI, a single user admin in group administrators, a web site, and the application
 * shop, whose web module web maps /hello to one of the nested servlets. Tests read and change its
 * managed objects either through the MBean server found in this JVM or through the remote MBean
 * server looked up over RMI and cached in remote. Servlet requests go over HTTP to httpPort. Tests
 * that add groups, data sources or a mail session, or swap the servlet, undo the change at their
 * end.
 */
package com.dorbevel.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorbevel.server.jmx.MBeanServerRemote;
import com.dorbevel.server.rmi.RMIInitialContextFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.j2ee.statistics.ServletStats;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import oracle.oc4j.admin.management.shared.SecurityEntity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The managed objects of a running server (RMI and a web site on free loopback ports) with one
 * deployed application, "shop", whose web module "web" at /shop has the servlet "hello"; seen by a
 * JMX client in the server's JVM and by one in a JVM of its own through the remote MBean server
 * the server binds in its naming.
 */
public class ServerManagementTest
{
  /**
   * Expected lists are built from these strings, so they must match the server's names key for
   * key, including the quoted servlet name.
   */
  private static final String SERVER = "oc4j:j2eeType=J2EEServer,name=standalone";
  private static final String JVM = "oc4j:j2eeType=JVM,name=single,J2EEServer=standalone";
  private static final String DEFAULT = "oc4j:j2eeType=J2EEApplication,name=default,J2EEServer=standalone";
  private static final String APPLICATION = "oc4j:j2eeType=J2EEApplication,name=shop,J2EEServer=standalone";
  private static final String MODULE = "oc4j:j2eeType=WebModule,name=web,J2EEApplication=shop,J2EEServer=standalone";
  private static final String SERVLET = "oc4j:j2eeType=Servlet,name=\"hello\",WebModule=web,J2EEApplication=shop,J2EEServer=standalone";

  private static ApplicationServer server;
  private static File home;
  private static Properties properties;
  private static int rmiPort;
  private static int httpPort;

  /**
   * Public and static so the server can create it from the class name that writeServlet puts into
   * web.xml.
   */
  public static class Hello
    extends HttpServlet
  {
    protected void doGet( HttpServletRequest request, HttpServletResponse response )
      throws IOException
    {
      response.getWriter().print( "hello" );
    }
  }

  /**
   * Swapped in by the update test; its different answer shows which class is deployed.
   */
  public static class Changed
    extends HttpServlet
  {
    protected void doGet( HttpServletRequest request, HttpServletResponse response )
      throws IOException
    {
      response.getWriter().print( "changed" );
    }
  }

  @BeforeClass
  public static void startServer()
    throws Exception
  {
    properties = (Properties) System.getProperties().clone();
    rmiPort = InDefaultApplication.freePort();
    httpPort = InDefaultApplication.freePort();
    home = Files.createTempDirectory( "management" ).toFile();
    // The paths are relative to config, so application-directory and shop's path lead to
    // home/applications, where application.xml and web.xml are written.
    write( "config/server.xml", "<application-server application-directory=\"../applications\" deployment-directory=\"../application-deployments\">"
      + "<rmi-config path=\"./rmi.xml\" /><principals path=\"./principals.xml\" /><global-application name=\"default\" />"
      + "<application name=\"shop\" path=\"../applications/shop\" /><web-site path=\"./web-site.xml\" /></application-server>" );
    write( "config/rmi.xml", "<rmi-server host=\"127.0.0.1\" port=\"" + rmiPort + "\" />" );
    // admin in administrators is the whole starting state the security test expects, and remote()
    // logs in as this user.
    write( "config/principals.xml", "<principals><groups><group name=\"administrators\" /></groups>"
      + "<users><user username=\"admin\" password=\"welcome\"><group-membership group=\"administrators\" /></user></users></principals>" );
    // Binds shop's module web at /shop, so get("/shop/hello") reaches the servlet mapped in
    // web.xml.
    write( "config/web-site.xml", "<web-site host=\"127.0.0.1\" port=\"" + httpPort + "\"><web-app application=\"shop\" name=\"web\" root=\"/shop\" /></web-site>" );
    write( "applications/shop/META-INF/application.xml", "<application><display-name>shop</display-name>"
      + "<module><web><web-uri>web</web-uri><context-root>/shop</context-root></web></module></application>" );
    // Written before the launch, so the application first deploys with Hello.
    writeServlet( Hello.class );

    // as OC4JServer.main does before it launches
    ApplicationServer.initConsole();
    server = OC4JServer.launchOC4JCommandline( new String[] { "-config", new File( home, "config/server.xml" ).getPath(), "-verbosity", "0" } );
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
      // Runs even when destroy throws, restoring system properties to the snapshot and deleting
      // home.
      InDefaultApplication.removePropertiesSince( properties );
      InDefaultApplication.delete( home );
    }
  }

  /**
   * The MBean server the server made for its domain, as a JMX client in its JVM finds it.
   */
  private static MBeanServer mbeanServer()
  {
    // findMBeanServer(null) returns every MBean server created through MBeanServerFactory in this
    // JVM; the server's own is recognised by its default domain oc4j.
    for ( Iterator i = MBeanServerFactory.findMBeanServer( null ).iterator(); i.hasNext(); )
    {
      MBeanServer mbeanServer = (MBeanServer) i.next();
      if ( mbeanServer.getDefaultDomain().equals( "oc4j" ) )
        return mbeanServer;
    }
    throw new AssertionError( "no oc4j MBean server" );
  }

  @Test( timeout = 60000 )
  public void aClientInTheServersJVMListsTheRunningServersObjects()
    throws Exception
  {
    MBeanServer mbeanServer = mbeanServer();
    // The pattern matches any J2EEServer in the domain, so the assertion also checks that there is
    // exactly one.
    assertEquals( "[" + SERVER + "]", names( mbeanServer.queryNames( new ObjectName( "oc4j:j2eeType=J2EEServer,*" ), null ).toArray() ) );
    // names sorts what the server returns, so the expected lists are written in sorted order
    // rather than the server's order.
    assertEquals( "[" + MODULE + ", " + DEFAULT + ", " + APPLICATION + "]", names( (Object[]) mbeanServer.getAttribute( new ObjectName( SERVER ), "deployedObjects" ) ) );
    assertEquals( "[" + JVM + "]", names( (Object[]) mbeanServer.getAttribute( new ObjectName( SERVER ), "javaVMs" ) ) );
    assertEquals( System.getProperty( "java.version" ), mbeanServer.getAttribute( new ObjectName( JVM ), "javaVersion" ) );
    // The attribute is an Integer and must equal the configured RMI port.
    assertEquals( Integer.valueOf( rmiPort ), mbeanServer.getAttribute( new ObjectName( JVM ), "RMIPort" ) );
    assertEquals( "[" + MODULE + "]", names( (Object[]) mbeanServer.getAttribute( new ObjectName( APPLICATION ), "modules" ) ) );
    assertEquals( "[" + SERVLET + "]", names( (Object[]) mbeanServer.getAttribute( new ObjectName( MODULE ), "servlets" ) ) );
    assertEquals( "/shop", mbeanServer.getAttribute( new ObjectName( MODULE ), "WebURL" ) );
  }

  @Test( timeout = 60000 )
  public void aServletsStatisticsCountItsRequests()
    throws Exception
  {
    // Other tests request the same servlet too, so the count is compared with a reading taken just
    // before rather than with a fixed number.
    long before = requests();
    for ( int i = 0; i < 3; i++ )
      assertEquals( "hello", get( "/shop/hello" ) );

    assertEquals( before + 3, requests() );
  }

  private static long requests()
    throws Exception
  {
    // The count of the servlet's service-time statistic is the number of requests it has served.
    return ( (ServletStats) mbeanServer().getAttribute( new ObjectName( SERVLET ), "stats" ) ).getServiceTime().getCount();
  }

  /**
   * The remote client reads the same objects, and a request served before it reads counts.
   */
  @Test( timeout = 60000 )
  public void aClientInAnotherJVMListsThemThroughTheRemoteMBeanServer()
    throws Exception
  {
    get( "/shop/hello" );
    // Read after the request and before the other JVM starts, so the remote client must report
    // this same number.
    long served = requests();
    // The client must print exactly these lines in this order, including the default application
    // with no modules and the server with no resources.
    assertEquals( Arrays.asList( new String[] {
      "oc4j:j2eeType=J2EEDomain,name=oc4j servers=[" + SERVER + "]",
      SERVER + " deployedObjects=[" + MODULE + ", " + DEFAULT + ", " + APPLICATION + "]",
      SERVER + " javaVMs=[" + JVM + "]",
      JVM + " javaVersion=" + System.getProperty( "java.version" ) + " RMIPort=" + rmiPort,
      SERVER + " resources=[]",
      DEFAULT + " modules=[]",
      APPLICATION + " modules=[" + MODULE + "]",
      MODULE + " servlets=[" + SERVLET + "]",
      SERVLET + " requests=" + served } ), RemoteMBeanClient.run( rmiPort, new File( home, "client.out" ) ) );
  }

  /**
   * Counting up to the threshold sends the upper-limit notification.
   */
  @Test( timeout = 60000 )
  public void theTesterMBeansThresholdSendsItsNotification()
    throws Exception
  {
    MBeanServer mbeanServer = mbeanServer();
    ObjectName tester = new ObjectName( "oc4j:Test=TesterMBean" );
    // A thread-safe queue, since the MBean server may call the listener on another thread.
    final LinkedBlockingQueue notifications = new LinkedBlockingQueue();
    NotificationListener listener = new NotificationListener()
    {
      public void handleNotification( Notification notification, Object handback )
      {
        notifications.add( notification.getType() );
      }
    };
    mbeanServer.addNotificationListener( tester, listener, null, null );
    try
    {
      // Count and Threshold are reset first so the results do not depend on earlier calls; the
      // increments then return 1 and 2.
      mbeanServer.setAttribute( tester, new Attribute( "Count", Integer.valueOf( 0 ) ) );
      mbeanServer.setAttribute( tester, new Attribute( "Threshold", Integer.valueOf( 2 ) ) );
      assertEquals( Integer.valueOf( 1 ), mbeanServer.invoke( tester, "increment", null, null ) );
      // Polled without waiting: below the threshold no notification may have been sent.
      assertEquals( null, notifications.poll() );
      assertEquals( Integer.valueOf( 2 ), mbeanServer.invoke( tester, "increment", null, null ) );
      // Reaching the threshold of 2 must emit threshold.upper.reached; the 10-second wait allows
      // for asynchronous delivery.
      assertEquals( "threshold.upper.reached", notifications.poll( 10, TimeUnit.SECONDS ) );
    }
    finally
    {
      // Removed in finally so the listener stops collecting once the test ends, whatever the
      // outcome.
      mbeanServer.removeNotificationListener( tester, listener );
    }
  }

  /**
   * A remote client lists the users and groups, adds a group with a permission, which its
   * members then have and principals.xml keeps, and takes them away again.
   */
  @Test( timeout = 60000 )
  public void aRemoteClientManagesTheApplicationsGroupsAndPermissions()
    throws Exception
  {
    assertEquals( "[admin] [administrators]", securityNames( "Users" ) + " " + securityNames( "Groups" ) );
    // Both arguments are Strings, so invoke looks the operation up with the signature String,
    // String.
    invoke( APPLICATION, "addGroup", "clerks", "the shop's clerks" );
    invoke( APPLICATION, "addPermissionToGroup", RuntimePermission.class.getName(), "exitVM", "clerks" );
    assertEquals( "[administrators, clerks]", securityNames( "Groups" ) );
    // Checked through the server's own user manager in this JVM, not through the remote client.
    assertTrue( server.getUserManager().getGroup( "clerks" ).hasPermission( new RuntimePermission( "exitVM" ) ) );
    String principals = new String( Files.readAllBytes( new File( home, "config/principals.xml" ).toPath() ), "UTF-8" );
    // The new group and its permission must also be written to home/config/principals.xml.
    assertTrue( principals, principals.contains( "<group name=\"clerks\">" ) && principals.contains( "<permission type=\"java.lang.RuntimePermission\" name=\"exitVM\" />" ) );

    invoke( APPLICATION, "removePermissionFromGroup", RuntimePermission.class.getName(), "exitVM", "clerks" );
    assertFalse( server.getUserManager().getGroup( "clerks" ).hasPermission( new RuntimePermission( "exitVM" ) ) );
    invoke( APPLICATION, "removeGroup", "clerks" );
    // After removal the groups must be back to the startup state.
    assertEquals( "[administrators]", securityNames( "Groups" ) );
  }

  /**
   * Data sources added by URL and by host, port and SID serve queries at their locations (the
   * SID names the PostgreSQL database) until they are removed; an added mail session is looked up.
   */
  @Test( timeout = 60000 )
  public void aRemoteClientAddsDataSourcesAndAMailSessionToTheApplication()
    throws Exception
  {
    invoke( APPLICATION, "addOracleDataSource", "Orders", "postgres", "", "jdbc:oracle:thin:@127.0.0.1:5432:test" );
    invoke( APPLICATION, "addOracleDataSource", "Stock", "postgres", "", "127.0.0.1", "5432", "test" );
    // The application's own naming context, so lookups see the bindings that the remote
    // invocations create.
    Context shop = server.getApplication( "shop", null ).getContext();
    for ( String name : new String[] { "Orders", "Stock" } )
    {
      String resource = "oc4j:j2eeType=JDBCResource,name=\"" + name + "\",J2EEApplication=shop,J2EEServer=standalone";
      assertTrue( remote().isRegistered( resource ) );
      // Each is bound under jdbc/ + name + Core; current_database() asks PostgreSQL which database
      // the connection reached, which must be test.
      try ( Connection connection = ( (DataSource) shop.lookup( "jdbc/" + name + "Core" ) ).getConnection();
        ResultSet result = connection.createStatement().executeQuery( "select current_database()" ) )
      {
        result.next();
        assertEquals( "test", result.getString( 1 ) );
      }
      // Removal must unregister the JDBCResource and unbind the name, which the lookup below
      // checks by expecting NameNotFoundException.
      invoke( APPLICATION, "removeDataSource", "jdbc/" + name + "Core" );
      assertFalse( remote().isRegistered( resource ) );
      try
      {
        shop.lookup( "jdbc/" + name + "Core" );
        // An AssertionError passes the catch, which takes only NameNotFoundException, and so fails
        // the test.
        throw new AssertionError( "jdbc/" + name + "Core is still bound" );
      }
      catch ( NameNotFoundException expected )
      {
      }
    }

    Properties mail = new Properties();
    mail.setProperty( "mail.smtp.host", "mail.shop.test" );
    // The Properties argument makes the signature java.util.Properties.
    invoke( APPLICATION, "addMailSession", "mail/Shop", mail );
    // The bound session must carry the given property; reading it does not contact the host.
    assertEquals( "mail.shop.test", ( (javax.mail.Session) shop.lookup( "mail/Shop" ) ).getProperty( "mail.smtp.host" ) );
    invoke( APPLICATION, "removeMailSession", "mail/Shop" );
  }

  /**
   * The JVM's check for updates deploys the application again when its servlet changed, and the
   * changed servlet answers; the servlet is then changed back.
   */
  @Test( timeout = 60000 )
  public void theCheckForUpdatesDeploysAChangedServletAgain()
    throws Exception
  {
    assertEquals( "hello", get( "/shop/hello" ) );
    writeServlet( Changed.class );
    // Right after the write the old servlet still answers; the check below is what must deploy the
    // change.
    assertEquals( "hello", get( "/shop/hello" ) );
    invoke( JVM, "forceCheckForUpdates" );
    assertEquals( "changed", get( "/shop/hello" ) );

    // Restores Hello so the application ends as it started.
    writeServlet( Hello.class );
    invoke( JVM, "forceCheckForUpdates" );
    assertEquals( "hello", get( "/shop/hello" ) );
  }

  /**
   * The shop's web.xml with the servlet hello of that class; dated a second ahead, so that it is
   * newer than the application started before.
   */
  private static void writeServlet( Class servlet )
    throws Exception
  {
    // getName gives the nested class's binary name, with $ between outer and inner class, which is
    // the form the server needs to load it.
    write( "applications/shop/web/WEB-INF/web.xml", "<web-app><servlet><servlet-name>hello</servlet-name><servlet-class>" + servlet.getName() + "</servlet-class></servlet>"
      + "<servlet-mapping><servlet-name>hello</servlet-name><url-pattern>/hello</url-pattern></servlet-mapping></web-app>" );
    new File( home, "applications/shop/web/WEB-INF/web.xml" ).setLastModified( System.currentTimeMillis() + 1000 );
  }

  private static MBeanServerRemote remote;

  /**
   * The server's remote MBean server, as a client logged in as admin finds it.
   */
  private static synchronized MBeanServerRemote remote()
    throws Exception
  {
    // Looked up once and shared by all tests; synchronized so that concurrent first calls cannot
    // look it up twice.
    if ( remote == null )
    {
      Hashtable env = new Hashtable();
      env.put( Context.INITIAL_CONTEXT_FACTORY, RMIInitialContextFactory.class.getName() );
      env.put( Context.PROVIDER_URL, "ormi://127.0.0.1:" + rmiPort + "/default" );
      env.put( Context.SECURITY_PRINCIPAL, "admin" );
      env.put( Context.SECURITY_CREDENTIALS, "welcome" );
      // a connection of its own, as a client in another JVM has
      env.put( "dedicated.connection", "true" );
      remote = (MBeanServerRemote) new InitialContext( env ).lookup( "java:comp/MBeanServer" );
    }
    return remote;
  }

  /**
   * Invokes the operation through the remote MBean server, with the arguments' classes as its
   * signature.
   */
  private static Object invoke( String name, String operation, Object... arguments )
    throws Exception
  {
    // The signature is each argument's runtime class, so no argument may be null, and an operation
    // matches only if its parameter types are exactly those classes; the port "5432", for example,
    // is passed as a String.
    String[] signature = new String[arguments.length];
    for ( int i = 0; i < arguments.length; i++ )
      signature[i] = arguments[i].getClass().getName();
    return remote().invoke( name, operation, arguments, signature );
  }

  /**
   * The names of the users or groups the application's object gives the remote client.
   */
  private static String securityNames( String attribute )
    throws Exception
  {
    TreeSet names = new TreeSet();
    // getAttributes returns an AttributeList whose first entry holds a Set of SecurityEntity; only
    // their names are kept, sorted.
    for ( Iterator i = ( (java.util.Set) ( (Attribute) remote().getAttributes( APPLICATION, new String[] { attribute } ).get( 0 ) ).getValue() ).iterator(); i.hasNext(); )
      names.add( ( (SecurityEntity) i.next() ).getName() );
    return names.toString();
  }

  private static String names( Object[] names )
  {
    // The TreeSet sorts the elements and drops duplicates, so the string does not depend on the
    // order the server returned.
    return new TreeSet( Arrays.asList( names ) ).toString();
  }

  private static String get( String path )
    throws IOException
  {
    // An error status makes openStream throw an IOException, so a failed request reaches the
    // caller as an exception rather than as a body.
    InputStream in = new URL( "http://127.0.0.1:" + httpPort + path ).openStream();
    String body = new String( in.readAllBytes(), "UTF-8" );
    in.close();
    return body;
  }

  private static void write( String path, String text )
    throws Exception
  {
    // Paths are relative to home, which startServer sets before the first call.
    InDefaultApplication.write( new File( home, path ), text );
  }
}
