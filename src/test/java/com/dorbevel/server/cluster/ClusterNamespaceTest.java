package com.dorbevel.server.cluster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Two servers, each in a network namespace of its own made by the test and joined by a veth pair
 * (addresses of a private /24 and the multicast range routed to the pair, inside the namespaces
 * only), with the cluster's multicast group and port in their rmi.xml, so no traffic leaves the
 * namespaces. Skipped where namespaces cannot be made (not root, no iproute2).
 *
 * Each config directory holds server.xml, rmi.xml, principals.xml, web-site.xml and the
 * application "cluster": a distributable web module with SessionServlet at /cluster/session and an
 * EJB module with the stateful bean Counter (replication="EndOfCall"). The servers listen on the
 * default ports, each in its own namespace.
 */
public class ClusterNamespaceTest
{
  private static final String GROUP = "239.255.43.21";
  private static final int CLUSTER_PORT = 9127;
  private static final long WAIT = 15000;

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private final String suffix = Integer.toString( ThreadLocalRandom.current().nextInt( 0x100000 ), 36 );
  private final String[] namespaces = { "ckA" + suffix, "ckB" + suffix };
  private final String[] veths = { "cva" + suffix, "cvb" + suffix };
  private boolean made;
  private Node a;
  private Node b;

  /**
   * A server in its namespace, driven through ClusterNode's commands.
   */
  class Node
  {
    final File config;
    final Process process;
    final PrintWriter commands;
    final BufferedReader answers;
    final StringBuilder printed = new StringBuilder();
    final long started;

    Node( String namespace, String address )
      throws Exception
    {
      config = config( address );
      process = new ProcessBuilder( "ip", "netns", "exec", namespace, System.getProperty( "java.home" ) + "/bin/java", "-Djava.net.preferIPv4Stack=true",
        "--add-exports", "java.base/sun.security.action=ALL-UNNAMED", "-cp", System.getProperty( "java.class.path" ), ClusterNode.class.getName(), config.getPath() )
        .directory( config ).redirectError( new File( config, "stderr.txt" ) ).start();
      commands = new PrintWriter( process.getOutputStream(), true );
      answers = new BufferedReader( new InputStreamReader( process.getInputStream() ) );
      String answer = answer();
      started = System.currentTimeMillis();
      assertEquals( log(), "started", answer );
    }

    /**
     * The next answer of ClusterNode, past what the server prints itself.
     */
    String answer()
      throws IOException
    {
      for ( String line; ( line = answers.readLine() ) != null; )
        if ( line.startsWith( "= " ) )
          return line.substring( 2 );
        else
          printed.append( line ).append( '\n' );
      return null;
    }

    String ask( String command )
      throws IOException
    {
      commands.println( command );
      return answer();
    }

    String log()
      throws IOException
    {
      File err = new File( config, "stderr.txt" );
      return printed + ( err.exists() ? new String( Files.readAllBytes( err.toPath() ), StandardCharsets.UTF_8 ) : "" );
    }

    /**
     * Asks until the answer is the one expected or the wait is over; returns the last answer.
     */
    String await( String command, String expected )
      throws Exception
    {
      long end = System.currentTimeMillis() + WAIT;
      String answer;
      while ( !expected.equals( answer = ask( command ) ) && System.currentTimeMillis() < end )
        Thread.sleep( 100 );
      return answer;
    }
  }

  private static int run( String... command )
    throws Exception
  {
    return new ProcessBuilder( command ).inheritIO().start().waitFor();
  }

  private File config( String address )
    throws Exception
  {
    File dir = folder.newFolder( address );
    write( dir, "rmi.xml", "<rmi-server host=\"" + address + "\" port=\"23791\">"
      + "<cluster host=\"" + GROUP + "\" port=\"" + CLUSTER_PORT + "\" username=\"admin\" password=\"secret\" id=\"1\"/></rmi-server>" );
    write( dir, "server.xml", "<application-server deployment-directory=\"deployments\"><rmi-config path=\"./rmi.xml\"/><principals path=\"./principals.xml\"/>"
      + "<global-application name=\"default\"/><application name=\"cluster\" path=\"cluster\" auto-start=\"true\"/>"
      + "<web-site path=\"./web-site.xml\"/></application-server>" );
    write( dir, "principals.xml", "<principals><users><user username=\"admin\" password=\"secret\"/><user username=\"anonymous\" password=\"\"/></users></principals>" );
    write( dir, "web-site.xml", "<web-site host=\"" + address + "\" port=\"8080\"><web-app application=\"cluster\" name=\"web\" root=\"/cluster\"/></web-site>" );
    write( dir, "cluster/META-INF/application.xml", "<application><display-name>cluster</display-name><module><ejb>ejb</ejb></module>"
      + "<module><web><web-uri>web</web-uri><context-root>/cluster</context-root></web></module></application>" );
    write( dir, "cluster/web/WEB-INF/web.xml", "<web-app><distributable/><servlet><servlet-name>session</servlet-name><servlet-class>" + SessionServlet.class.getName()
      + "</servlet-class></servlet><servlet-mapping><servlet-name>session</servlet-name><url-pattern>/session</url-pattern></servlet-mapping></web-app>" );
    write( dir, "cluster/ejb/META-INF/ejb-jar.xml", "<ejb-jar><enterprise-beans><session><ejb-name>Counter</ejb-name><home>" + CounterHome.class.getName()
      + "</home><remote>" + Counter.class.getName() + "</remote><ejb-class>" + CounterBean.class.getName()
      + "</ejb-class><session-type>Stateful</session-type><transaction-type>Container</transaction-type></session></enterprise-beans></ejb-jar>" );
    write( dir, "cluster/ejb/META-INF/orion-ejb-jar.xml", "<orion-ejb-jar><enterprise-beans><session-deployment name=\"Counter\" location=\"Counter\" replication=\"EndOfCall\"/></enterprise-beans></orion-ejb-jar>" );
    return dir;
  }

  private static void write( File dir, String name, String text )
    throws Exception
  {
    File file = new File( dir, name );
    file.getParentFile().mkdirs();
    Files.write( file.toPath(), text.getBytes( StandardCharsets.UTF_8 ) );
  }

  /**
   * The two namespaces, joined by the veth pair; each end has its address and the multicast range.
   */
  @Before
  public void setUp()
    throws Exception
  {
    assumeTrue( "root is needed to make network namespaces", "root".equals( System.getProperty( "user.name" ) ) );
    int added;
    try
    {
      added = run( "ip", "netns", "add", namespaces[0] );
    }
    catch ( IOException e )
    {
      added = -1;
    }
    assumeTrue( "ip netns add failed", added == 0 );
    made = true;
    assertEquals( 0, run( "ip", "netns", "add", namespaces[1] ) );
    assertEquals( 0, run( "ip", "link", "add", veths[0], "type", "veth", "peer", "name", veths[1] ) );
    for ( int i = 0; i < 2; i++ )
    {
      assertEquals( 0, run( "ip", "link", "set", veths[i], "netns", namespaces[i] ) );
      assertEquals( 0, run( "ip", "-n", namespaces[i], "addr", "add", "10.231.0." + ( i + 1 ) + "/24", "dev", veths[i] ) );
      assertEquals( 0, run( "ip", "-n", namespaces[i], "link", "set", "lo", "up" ) );
      assertEquals( 0, run( "ip", "-n", namespaces[i], "link", "set", veths[i], "up" ) );
      assertEquals( 0, run( "ip", "-n", namespaces[i], "route", "add", "224.0.0.0/4", "dev", veths[i] ) );
    }
  }

  /**
   * Deleting a namespace deletes its veth end and with it the pair (if it was not yet moved into a
   * namespace, the pair is deleted by name).
   */
  @After
  public void tearDown()
    throws Exception
  {
    if ( a != null )
      a.process.destroyForcibly().waitFor();
    if ( b != null )
      b.process.destroyForcibly().waitFor();
    if ( made )
    {
      for ( int i = 0; i < 2; i++ )
        run( "ip", "netns", "del", namespaces[i] );
      new ProcessBuilder( "ip", "link", "del", veths[0] ).redirectErrorStream( true ).redirectOutput( ProcessBuilder.Redirect.DISCARD ).start().waitFor();
    }
  }

  /**
   * Each server sees the other join and leave; an object bound on one is looked up on the other;
   * a session attribute set on one is read on the other's first request; a stateful bean's state
   * survives its server's stop.
   */
  @Test( timeout = 90000 )
  public void twoServersShareMembershipNamingSessionsAndBeans()
    throws Exception
  {
    a = new Node( namespaces[0], "10.231.0.1" );
    b = new Node( namespaces[1], "10.231.0.2" );
    assertEquals( "1", a.await( "peers", "1" ) );
    assertEquals( "1", b.await( "peers", "1" ) );

    // ClusteredRMIService keeps the updates of its first 4 seconds until a message after them
    Thread.sleep( Math.max( 0, b.started + 4500 - System.currentTimeMillis() ) );
    assertEquals( "bound", a.ask( "bind cluster-test hello" ) );
    assertEquals( "hello", b.await( "lookup cluster-test", "hello" ) );

    // b's web application joins the cluster on its first request, which finds a's session
    String[] set = a.ask( "get http://10.231.0.1:8080/cluster/session?set=color&value=blue" ).split( " " );
    assertEquals( set[0] + " blue", b.ask( "get http://10.231.0.2:8080/cluster/session?get=color " + set[0] ) );

    String handle = a.ask( "bean kept" );
    assertEquals( "stopped", a.ask( "stop" ) );
    assertEquals( "0", b.await( "peers", "0" ) );
    assertEquals( "kept", b.ask( "handle " + handle ) );
  }
}
