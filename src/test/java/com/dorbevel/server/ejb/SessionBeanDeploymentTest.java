/*
 * Builds a complete application in a temporary home and runs it on a server started once for the
 * whole class. startServer compiles the bean and servlet sources, writes the descriptors and
 * server configuration, and puts a logging javac script in place before it starts the server. The
 * tests share the static server, ports and home. The wrapper test stops and restarts the server
 * several times; start picks new ports each time and updates the static fields, so later tests
 * reach whichever server is running. stopServer destroys the server, removes the system properties
 * set since the snapshot, and deletes the home.
 */
package com.dorbevel.server.ejb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.InDefaultApplication;
import com.dorbevel.server.OC4JServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import javax.ejb.EJBHome;
import javax.tools.ToolProvider;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An application of server.xml, an unpacked EAR with an ejb-jar of a stateless and a stateful
 * session bean (remote and local views; their classes compiled by the test) and a web module,
 * started by the server: the container generates the wrappers, compiles them with the compiler
 * build.compiler names, keeps them in the deployment cache and binds the homes; a client in
 * another JVM calls the beans over ORMI, a servlet of the application through its ejb refs.
 */
public class SessionBeanDeploymentTest
{
  /**
   * The client's printed lines are compared as a List's toString, so its lines appear here
   * comma-separated inside one pair of brackets. The "5 removed" entry matches
   * GreeterBean.countLocally: the tally is created with 2, add(3) gives 5, and after remove the
   * next add throws NoSuchObjectLocalException.
   */
  private static final String CLIENT_RESULT = "[Hello world, 15 22, Hello env/Hello env/total=22, 5 removed, refused, "
    + "begin commit begin commit begin commit begin rollback begin commit begin, removed]";

  /**
   * Each pair is a simple class name and its source without a package line; compile adds the
   * package line and names the file after the class. Only the local views and bean classes are
   * here; the remote interfaces the sources use are resolved from the class path passed to the
   * compiler.
   */
  private static final String[][] BEANS = {
    { "GreeterLocal", "public interface GreeterLocal extends javax.ejb.EJBLocalObject { String greet( String name ); }" },
    { "GreeterLocalHome", "public interface GreeterLocalHome extends javax.ejb.EJBLocalHome { GreeterLocal create() throws javax.ejb.CreateException; }" },
    { "TallyLocal", "public interface TallyLocal extends javax.ejb.EJBLocalObject { int add( int amount ); }" },
    { "TallyLocalHome", "public interface TallyLocalHome extends javax.ejb.EJBLocalHome { TallyLocal create( int start ) throws javax.ejb.CreateException; }" },
    { "GreeterBean", "public class GreeterBean implements javax.ejb.SessionBean {\n"
      + "  public void ejbCreate() {}\n"
      + "  public String greet( String name ) { return \"Hello \" + name; }\n"
      + "  public String secret() { return \"secret\"; }\n"
      + "  public String countLocally() {\n"
      + "    try {\n"
      + "      TallyLocal tally = ( (TallyLocalHome) new javax.naming.InitialContext().lookup( \"java:comp/env/ejb/TallyLocal\" ) ).create( 2 );\n"
      + "      int total = tally.add( 3 );\n"
      + "      tally.remove();\n"
      + "      try { tally.add( 1 ); return total + \" kept\"; } catch ( javax.ejb.NoSuchObjectLocalException e ) { return total + \" removed\"; }\n"
      + "    } catch ( Exception e ) { throw new javax.ejb.EJBException( e ); }\n"
      + "  }\n"
      + "  public void setSessionContext( javax.ejb.SessionContext context ) {}\n"
      + "  public void ejbRemove() {}\n  public void ejbActivate() {}\n  public void ejbPassivate() {}\n}" },
    { "TallyBean", "public class TallyBean implements javax.ejb.SessionBean, javax.ejb.SessionSynchronization {\n"
      + "  private int total;\n  private String events = \"\";\n"
      + "  public void ejbCreate( int start ) { total = start; }\n"
      + "  public int add( int amount ) { return total += amount; }\n"
      + "  public String events() { return events.trim(); }\n"
      + "  public String greetVia( String name ) {\n"
      + "    try {\n"
      + "      javax.naming.Context env = (javax.naming.Context) new javax.naming.InitialContext().lookup( \"java:comp/env\" );\n"
      + "      GreeterLocal local = ( (GreeterLocalHome) env.lookup( \"ejb/GreeterLocal\" ) ).create();\n"
      + "      Greeter remote = ( (GreeterHome) env.lookup( \"ejb/Greeter\" ) ).create();\n"
      + "      return local.greet( name ) + \"/\" + remote.greet( name ) + \"/\" + env.lookup( \"suffix\" ) + total;\n"
      + "    } catch ( Exception e ) { throw new javax.ejb.EJBException( e ); }\n"
      + "  }\n"
      + "  public void afterBegin() { events += \" begin\"; }\n"
      + "  public void beforeCompletion() {}\n"
      + "  public void afterCompletion( boolean committed ) { events += committed ? \" commit\" : \" rollback\"; }\n"
      + "  public void setSessionContext( javax.ejb.SessionContext context ) {}\n"
      + "  public void ejbRemove() {}\n  public void ejbActivate() {}\n  public void ejbPassivate() {}\n}" } };

  /**
   * A servlet of the application's web module, which calls the beans through the ejb refs of its
   * java:comp/env.
   */
  private static final String[][] SERVLET = {
    { "ShopServlet", "public class ShopServlet extends javax.servlet.http.HttpServlet {\n"
      + "  protected void doGet( javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response ) throws java.io.IOException {\n"
      + "    try {\n"
      + "      javax.naming.Context env = (javax.naming.Context) new javax.naming.InitialContext().lookup( \"java:comp/env\" );\n"
      + "      GreeterLocal local = ( (GreeterLocalHome) env.lookup( \"ejb/GreeterLocal\" ) ).create();\n"
      + "      Greeter remote = ( (GreeterHome) env.lookup( \"ejb/Greeter\" ) ).create();\n"
      + "      if ( request.getServletPath().equals( \"/secret\" ) ) { response.getWriter().print( remote.secret() ); return; }\n"
      + "      TallyLocal tally = ( (TallyLocalHome) env.lookup( \"ejb/TallyLocal\" ) ).create( 3 );\n"
      + "      tally.add( 4 );\n"
      + "      response.getWriter().print( local.greet( \"web\" ) + \"|\" + remote.greet( \"web\" ) + \"|\" + tally.add( 1 ) );\n"
      + "      tally.remove();\n"
      + "    } catch ( Exception e ) { throw new java.io.IOException( e.toString() ); }\n"
      + "  }\n}" } };

  /**
   * Both /hello and /secret go to the same servlet, but /secret also requires the boss role
   * through BASIC login. Each ejb-link names an ejb-name in EJB_JAR, which is how the container
   * finds the target bean of each reference.
   */
  private static final String WEB_XML = "<?xml version=\"1.0\"?>\n"
    + "<!DOCTYPE web-app PUBLIC \"-//Sun Microsystems, Inc.//DTD Web Application 2.3//EN\" \"http://java.sun.com/dtd/web-app_2_3.dtd\">\n"
    + "<web-app><servlet><servlet-name>shop</servlet-name><servlet-class>P.ShopServlet</servlet-class></servlet>"
    + "<servlet-mapping><servlet-name>shop</servlet-name><url-pattern>/hello</url-pattern></servlet-mapping>"
    + "<servlet-mapping><servlet-name>shop</servlet-name><url-pattern>/secret</url-pattern></servlet-mapping>"
    + "<security-constraint><web-resource-collection><web-resource-name>secret</web-resource-name><url-pattern>/secret</url-pattern></web-resource-collection>"
    + "<auth-constraint><role-name>boss</role-name></auth-constraint></security-constraint>"
    + "<login-config><auth-method>BASIC</auth-method></login-config><security-role><role-name>boss</role-name></security-role>"
    + "<ejb-ref><ejb-ref-name>ejb/Greeter</ejb-ref-name><ejb-ref-type>Session</ejb-ref-type><home>P.GreeterHome</home><remote>P.Greeter</remote><ejb-link>Greeter</ejb-link></ejb-ref>"
    + "<ejb-local-ref><ejb-ref-name>ejb/GreeterLocal</ejb-ref-name><ejb-ref-type>Session</ejb-ref-type>"
    + "<local-home>P.GreeterLocalHome</local-home><local>P.GreeterLocal</local><ejb-link>Greeter</ejb-link></ejb-local-ref>"
    + "<ejb-local-ref><ejb-ref-name>ejb/TallyLocal</ejb-ref-name><ejb-ref-type>Session</ejb-ref-type>"
    + "<local-home>P.TallyLocalHome</local-home><local>P.TallyLocal</local><ejb-link>Tally</ejb-link></ejb-local-ref></web-app>";

  /**
   * Greeter is stateless and Tally is stateful. The method-permission limits Greeter.secret to the
   * boss role. Every Tally method is Required, and that is what makes TallyBean's
   * SessionSynchronization callbacks record the begin/commit/rollback events the client reports.
   */
  private static final String EJB_JAR = "<?xml version=\"1.0\"?>\n"
    + "<!DOCTYPE ejb-jar PUBLIC \"-//Sun Microsystems, Inc.//DTD Enterprise JavaBeans 2.0//EN\" \"http://java.sun.com/dtd/ejb-jar_2_0.dtd\">\n"
    + "<ejb-jar><enterprise-beans>"
    + "<session><ejb-name>Greeter</ejb-name><home>P.GreeterHome</home><remote>P.Greeter</remote>"
    + "<local-home>P.GreeterLocalHome</local-home><local>P.GreeterLocal</local><ejb-class>P.GreeterBean</ejb-class>"
    + "<session-type>Stateless</session-type><transaction-type>Container</transaction-type>"
    + "<ejb-local-ref><ejb-ref-name>ejb/TallyLocal</ejb-ref-name><ejb-ref-type>Session</ejb-ref-type>"
    + "<local-home>P.TallyLocalHome</local-home><local>P.TallyLocal</local><ejb-link>Tally</ejb-link></ejb-local-ref></session>"
    + "<session><ejb-name>Tally</ejb-name><home>P.TallyHome</home><remote>P.Tally</remote>"
    + "<local-home>P.TallyLocalHome</local-home><local>P.TallyLocal</local><ejb-class>P.TallyBean</ejb-class>"
    + "<session-type>Stateful</session-type><transaction-type>Container</transaction-type>"
    + "<env-entry><env-entry-name>suffix</env-entry-name><env-entry-type>java.lang.String</env-entry-type><env-entry-value>total=</env-entry-value></env-entry>"
    + "<ejb-ref><ejb-ref-name>ejb/Greeter</ejb-ref-name><ejb-ref-type>Session</ejb-ref-type><home>P.GreeterHome</home><remote>P.Greeter</remote><ejb-link>Greeter</ejb-link></ejb-ref>"
    + "<ejb-local-ref><ejb-ref-name>ejb/GreeterLocal</ejb-ref-name><ejb-ref-type>Session</ejb-ref-type>"
    + "<local-home>P.GreeterLocalHome</local-home><local>P.GreeterLocal</local><ejb-link>Greeter</ejb-link></ejb-local-ref></session>"
    + "</enterprise-beans><assembly-descriptor>"
    + "<security-role><role-name>boss</role-name></security-role>"
    + "<method-permission><role-name>boss</role-name><method><ejb-name>Greeter</ejb-name><method-name>secret</method-name></method></method-permission>"
    + "<container-transaction><method><ejb-name>Tally</ejb-name><method-name>*</method-name></method><trans-attribute>Required</trans-attribute></container-transaction>"
    + "</assembly-descriptor></ejb-jar>";

  /**
   * Captures the word-character name in each wrapper="..." attribute of the deployed
   * orion-ejb-jar.xml.
   */
  private static final Pattern WRAPPER = Pattern.compile( "wrapper=\"(\\w+)\"" );

  /**
   * Reassigned by start and cleared by stop; every test that talks to the server goes through
   * these fields.
   */
  private static ApplicationServer server;
  private static File home;
  private static Properties properties;
  private static int rmiPort;
  private static int httpPort;

  @BeforeClass
  public static void startServer()
    throws Exception
  {
    // Snapshot taken before build.compiler and the other properties are set, so that stopServer
    // can remove everything added after this point.
    properties = (Properties) System.getProperties().clone();
    home = Files.createTempDirectory( "ejb" ).toFile();

    // The directory names must match the module URIs in application.xml (shop-ejb, shop-web) under
    // the application path "shop" in server.xml.
    File module = new File( home, "shop/shop-ejb" );
    File web = new File( home, "shop/shop-web" );
    String pkg = SessionBeanDeploymentTest.class.getPackage().getName();
    compile( BEANS, module, System.getProperty( "java.class.path" ) );
    // The servlet uses the local interfaces just compiled into the module directory, so that
    // directory comes ahead of the test class path.
    compile( SERVLET, new File( web, "WEB-INF/classes" ), module + File.pathSeparator + System.getProperty( "java.class.path" ) );
    // Every "P." in the descriptor becomes the test's package followed by a dot, so the class
    // names in the descriptor resolve to the compiled classes.
    InDefaultApplication.write( new File( module, "META-INF/ejb-jar.xml" ), EJB_JAR.replace( "P.", pkg + "." ) );
    InDefaultApplication.write( new File( web, "WEB-INF/web.xml" ), WEB_XML.replace( "P.", pkg + "." ) );
    // One EJB module and one web module; the web module is served under /shop, which is the root
    // of every URL the tests open.
    InDefaultApplication.write( new File( home, "shop/META-INF/application.xml" ), "<application><display-name>shop</display-name><module><ejb>shop-ejb</ejb></module>"
      + "<module><web><web-uri>shop-web</web-uri><context-root>/shop</context-root></web></module></application>" );
    // Maps the boss role to the user chief; without this, the BASIC login in
    // aLoggedInWebUserCallsTheBeansAsItself would not grant access to Greeter.secret.
    InDefaultApplication.write( new File( home, "shop/META-INF/orion-application.xml" ), "<orion-application><security-role-mapping name=\"boss\"><user name=\"chief\" />"
      + "</security-role-mapping></orion-application>" );

    // The deployment-directory is where the wrapper test later looks for
    // deployments/shop/shop-ejb. The rmi.xml and web-site.xml files named here are written by
    // start, not here.
    InDefaultApplication.write( new File( home, "server.xml" ), "<application-server deployment-directory=\"deployments\"><rmi-config path=\"./rmi.xml\" />"
      + "<principals path=\"./principals.xml\" /><global-application name=\"default\" />"
      + "<application name=\"shop\" path=\"shop\" auto-start=\"true\" /><web-site path=\"./web-site.xml\" /></application-server>" );
    // web requests without a login call the beans as the anonymous user
    InDefaultApplication.write( new File( home, "principals.xml" ), "<principals><users><user username=\"admin\" password=\"welcome\" />"
      + "<user username=\"chief\" password=\"boss\" /><user username=\"anonymous\" password=\"\" /></users></principals>" );

    // the external compiler of build.compiler=javac is looked up in build.compiler.dir: a javac
    // that notes each run and hands on to the JDK's
    File javac = new File( home, "jdk/bin/javac" );
    // Each run appends one line "run" to javac.log and then hands all its arguments to the JDK's
    // javac. The wrapper test counts these lines to tell how many external compilations happened.
    InDefaultApplication.write( javac, "#!/bin/sh\necho run >> " + new File( home, "javac.log" ) + "\nexec " + System.getProperty( "java.home" ) + "/bin/javac \"$@\"\n" );
    javac.setExecutable( true );
    System.setProperty( "build.compiler", "javac" );
    // The script sits at jdk/bin/javac, so the directory two levels up from it (home/jdk) is what
    // goes into build.compiler.dir.
    System.setProperty( "build.compiler.dir", javac.getParentFile().getParent() );
    // as OC4JServer.main does before it launches: the servlet dispatcher traces through the console
    ApplicationServer.initConsole();
    // Must come last: the sources, descriptors, compiler script and properties all have to exist
    // before the server deploys.
    start();
  }

  /**
   * Compiles the sources (class name, text in the test's package) into the directory.
   */
  private static void compile( String[][] classes, File directory, String classpath )
    throws Exception
  {
    // -proc:none turns off annotation processing, and -d sends the class files into the module or
    // WEB-INF/classes tree the server deploys. The list is raw because all the sources are
    // appended to it.
    List arguments = new ArrayList( Arrays.asList( new String[] { "-proc:none", "-d", directory.getPath(), "-cp", classpath } ) );
    for ( int i = 0; i < classes.length; i++ )
    {
      // The file is named after the class, which javac requires for a public top-level class.
      File source = new File( home, "src/" + classes[i][0] + ".java" );
      InDefaultApplication.write( source, "package " + SessionBeanDeploymentTest.class.getPackage().getName() + ";\n" + classes[i][1] );
      arguments.add( source.getPath() );
    }
    // The null streams make the compiler use the standard streams. A non-zero result means a
    // compile error, and the setup fails here rather than at deployment.
    assertEquals( 0, ToolProvider.getSystemJavaCompiler().run( null, null, null, (String[]) arguments.toArray( new String[0] ) ) );
  }

  /**
   * Starts the server on fresh RMI and HTTP ports.
   */
  private static void start()
    throws Exception
  {
    rmiPort = InDefaultApplication.freePort();
    httpPort = InDefaultApplication.freePort();
    // Rewritten on every start with the newly chosen port; runClient builds its ORMI URL from
    // rmiPort.
    InDefaultApplication.write( new File( home, "rmi.xml" ), "<rmi-server host=\"127.0.0.1\" port=\"" + rmiPort + "\" />" );
    // Binds the web module at /shop on the new HTTP port; the servlet tests build their URLs from
    // httpPort.
    InDefaultApplication.write( new File( home, "web-site.xml" ), "<web-site host=\"127.0.0.1\" port=\"" + httpPort + "\">"
      + "<web-app application=\"shop\" name=\"shop-web\" root=\"/shop\" /></web-site>" );
    // A failed deployment surfaces as an exception from this call; the wrapper test expects an
    // InstantiationException carrying the external compiler's message.
    server = OC4JServer.launchOC4JCommandline( new String[] { "-config", new File( home, "server.xml" ).getPath(), "-verbosity", "0" } );
  }

  private static void stop()
  {
    // The null check lets stop run twice. It also covers a start that threw: server is then still
    // null after the earlier stop, so stopServer has nothing to destroy.
    if ( server != null )
      server.destroy( "test" );
    server = null;
  }

  @AfterClass
  public static void stopServer()
  {
    try
    {
      // Even if destroy throws, the finally block still restores the properties and deletes the
      // home.
      stop();
    }
    finally
    {
      InDefaultApplication.removePropertiesSince( properties );
      InDefaultApplication.delete( home );
    }
  }

  /**
   * Stateless and stateful beans over ORMI: their homes at the beans' locations; env-entries and
   * ejb refs (local and remote) in the beans' java:comp/env; a stateful bean keeps its state
   * across calls until removed, through its remote and its local view (a call after the removal
   * gets NoSuchObjectException remotely, NoSuchObjectLocalException locally); a method outside the
   * caller's roles is refused; Required calls run in a transaction of their own (committed)
   * unless the client has one: the two calls in the client's transaction join it (one begin,
   * rolled back with it).
   */
  @Test( timeout = 60000 )
  public void sessionBeansServeRemoteAndLocalCallers()
    throws Exception
  {
    // Compares the client's whole output at once, so any missing or extra line fails the test.
    assertEquals( CLIENT_RESULT, runClient().toString() );
  }

  /**
   * A home written through the handle delegate is read back through it, and what the stream holds
   * after it is read next.
   */
  @Test
  public void aHomeWrittenThroughTheHandleDelegateIsReadBackInStep()
    throws Exception
  {
    // Every method of this proxy returns the same home handle, so whichever EJBHome method the
    // delegate calls gets it. No server is involved in this test.
    EJBHome home = (EJBHome) Proxy.newProxyInstance( EJBHome.class.getClassLoader(), new Class[] { EJBHome.class },
      ( proxy, method, arguments ) -> new DorbevelHomeHandle( "shop/Hello", null ) );
    DorbevelHandleDelegate delegate = new DorbevelHandleDelegate( null );
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream( bytes );
    delegate.writeEJBHome( home, out );
    // The int written after the home is a marker: reading it back as 7 proves that readEJBHome
    // consumed exactly the bytes writeEJBHome wrote, no more and no fewer.
    out.writeInt( 7 );
    out.close();

    ObjectInputStream in = new ObjectInputStream( new ByteArrayInputStream( bytes.toByteArray() ) );
    delegate.readEJBHome( in );
    assertEquals( 7, in.readInt() );
  }

  /**
   * A servlet of the same application calls the stateless bean through its local and remote
   * homes and the stateful one through its local home.
   */
  @Test( timeout = 60000 )
  public void aServletOfTheApplicationCallsTheBeans()
    throws Exception
  {
    // The servlet creates a tally with 3, adds 4 (giving 7), and prints the result of add(1),
    // which is 8, after the two greetings.
    InputStream in = new URL( "http://127.0.0.1:" + httpPort + "/shop/hello" ).openStream();
    try
    {
      assertEquals( "Hello web|Hello web|8", new String( in.readAllBytes(), "UTF-8" ) );
    }
    finally
    {
      in.close();
    }
  }

  /**
   * A user logged in to the web application calls the beans as itself: the method only its role
   * may call answers.
   */
  @Test( timeout = 60000 )
  public void aLoggedInWebUserCallsTheBeansAsItself()
    throws Exception
  {
    java.net.URLConnection connection = new URL( "http://127.0.0.1:" + httpPort + "/shop/secret" ).openConnection();
    // BASIC credentials are the Base64 of "user:password" for chief, the user
    // orion-application.xml maps to boss. Greeter.secret is allowed only if the bean sees the
    // caller as that logged-in user.
    connection.setRequestProperty( "Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString( "chief:boss".getBytes( "UTF-8" ) ) );
    try ( InputStream in = connection.getInputStream() )
    {
      assertEquals( "secret", new String( in.readAllBytes(), "UTF-8" ) );
    }
  }

  /**
   * The first start compiled the wrappers once with the external compiler and keeps them in the
   * deployment cache the server-specific descriptor names; a second start reuses them; the
   * always-redeploy switch compiles them again, with build.compiler=modern in-process, and an
   * external compiler's failure stops the start with the compiler's message.
   */
  @Test( timeout = 60000 )
  public void wrappersAreCompiledOnceKeptInTheCacheAndReused()
    throws Exception
  {
    File deployment = new File( home, "deployments/shop/shop-ejb" );
    File descriptor = new File( deployment, "orion-ejb-jar.xml" );
    File cache = new File( deployment, "deployment.cache" );
    File log = new File( home, "javac.log" );
    // The server-specific descriptor written at the first deployment; the wrapper names are read
    // from it, and later starts must leave it unchanged.
    String deployed = read( descriptor );
    List wrappers = wrappers( deployed );

    // A single "run" line means all the wrappers were built in one call of the external compiler
    // during startServer.
    assertEquals( "[run]", Files.readAllLines( log.toPath() ).toString() );
    assertEquals( 8, wrappers.size() );
    ZipFile zip = new ZipFile( cache );
    try
    {
      // Each wrapper's class is expected as an entry named after it at the root of the cache.
      for ( Iterator i = wrappers.iterator(); i.hasNext(); )
        assertNotNull( zip.getEntry( i.next() + ".class" ) );
    }
    finally
    {
      zip.close();
    }

    // An unchanged modification time after the restart shows that the cache was reused rather than
    // written again.
    long cached = cache.lastModified();
    stop();
    start();
    // Still one line: the second start did not call the compiler.
    assertEquals( "[run]", Files.readAllLines( log.toPath() ).toString() );
    assertEquals( deployed, read( descriptor ) );
    assertEquals( cached, cache.lastModified() );
    assertEquals( "Hello world", runClient().get( 0 ) );
    stop();

    // The old modification time is restored after the edit, so any recompilation cannot be put
    // down to a newer file date; it has to come from always-redeploy.
    long modified = descriptor.lastModified();
    InDefaultApplication.write( descriptor, deployed.replace( "<orion-ejb-jar ", "<orion-ejb-jar always-redeploy=\"true\" " ) );
    descriptor.setLastModified( modified );
    File javac = new File( home, "jdk/bin/javac" );
    String script = read( javac );
    // The broken compiler writes its message to stderr and exits with 1, and it writes no "run"
    // line, so the log still holds one line afterwards.
    InDefaultApplication.write( javac, "#!/bin/sh\necho 'no compiler here' >&2\nexit 1\n" );
    try
    {
      start();
      // Reached only if start returned normally, which would mean the server started without
      // compiling its wrappers.
      fail( "started without its wrappers" );
    }
    catch ( InstantiationException e )
    {
      assertTrue( e.getMessage(), e.getMessage().contains( "no compiler here" ) );
    }
    finally
    {
      // Puts the working script back even when the assertions fail, so the home stays usable.
      InDefaultApplication.write( javac, script );
    }

    // "modern" compiles in-process, so the external script is not called; this is why the log is
    // still "[run]" afterwards. The property stays set until stopServer removes it.
    System.setProperty( "build.compiler", "modern" );
    start();
    assertEquals( "[run]", Files.readAllLines( log.toPath() ).toString() );
    List recompiled = wrappers( read( descriptor ) );
    assertEquals( 8, recompiled.size() );
    // removeAll returns false when nothing was removed, so none of the recompiled wrapper names
    // equals an earlier one.
    assertFalse( recompiled.removeAll( wrappers ) );
    assertEquals( "Hello world", runClient().get( 0 ) );
  }

  private static List wrappers( String descriptor )
  {
    // Names are returned in document order; duplicates are kept.
    List names = new ArrayList();
    Matcher matcher = WRAPPER.matcher( descriptor );
    while ( matcher.find() )
      names.add( matcher.group( 1 ) );
    return names;
  }

  /**
   * Runs SessionBeanClient in a JVM of its own and returns the lines it printed.
   */
  private static List runClient()
    throws Exception
  {
    File output = new File( home, "client.out" );
    List command = new ArrayList();
    // Uses the java launcher of the JVM running the test and the same class path, so the client
    // sees the same classes, including the remote interfaces.
    command.add( new File( System.getProperty( "java.home" ), "bin/java" ).getPath() );
    command.add( "-cp" );
    command.add( System.getProperty( "java.class.path" ) );
    command.add( SessionBeanClient.class.getName() );
    // The ORMI URL names the application "shop" on the RMI port chosen by the latest start.
    command.add( "ormi://localhost:" + rmiPort + "/shop" );

    // stderr goes into the same file, so a client's stack trace shows up in the compared lines.
    // The file is overwritten on each run.
    Process process = new ProcessBuilder( command ).redirectErrorStream( true ).redirectOutput( output ).start();
    // After 40 seconds the client is killed, and whatever it printed so far is returned; the
    // assertions then fail instead of the test hanging.
    if ( !process.waitFor( 40, TimeUnit.SECONDS ) )
      process.destroyForcibly().waitFor();

    return Files.readAllLines( output.toPath() );
  }

  private static String read( File file )
    throws Exception
  {
    // Used for the descriptor and the compiler script, both written as text.
    return new String( Files.readAllBytes( file.toPath() ), "UTF-8" );
  }
}
