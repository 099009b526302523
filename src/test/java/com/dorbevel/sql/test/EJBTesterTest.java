package com.dorbevel.sql.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbevel.ejb.EJBUserHome;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.InDefaultApplication;
import com.dorbevel.server.OC4JServer;
import com.dorbevel.server.ejb.EntityApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * EJBTester's create/find/remove loop against the EJBUser entity of the shipped application
 * config/ejbsamples, started as the README says (a copy of config/ with the application's line in
 * server.xml), on free ports and with a table of this run: through the remote home over ORMI, as
 * the application's own user that EJBTester.main logs in as, and on the request thread of
 * EJBTestServlet. The loop runs until the shared endTest flag is set, which the test does after a
 * while.
 */
public class EJBTesterTest
{
  /**
   * One round of the loop: create, find and remove, each with the digit of an expected failure
   * (a key in use, a key not found).
   */
  private static final Pattern ROUND = Pattern.compile( "-1?\\$3?&[678]?" );

  private static final Pattern LEGEND = Pattern.compile( "[-$&0-9]+" );

  private static final String TABLE = "EJBUSER_" + Long.toString( System.nanoTime() & 0xffffffffL, 36 );

  private static Properties properties;
  private static File home;
  private static ApplicationServer server;
  private static int httpPort;
  private static int rmiPort;

  @BeforeClass
  public static void startServer()
    throws Exception
  {
    properties = (Properties) System.getProperties().clone();
    home = Files.createTempDirectory( "ejbsamples" ).toFile();
    httpPort = InDefaultApplication.freePort();
    rmiPort = InDefaultApplication.freePort();
    File config = new File( home, "config" );
    copy( new File( "config" ), config );
    edit( new File( config, "server.xml" ), "\t<web-site ", "\t<application name=\"ejbsamples\" path=\"ejbsamples\" />\n\t<web-site " );
    edit( new File( config, "jms.xml" ), "9127", String.valueOf( InDefaultApplication.freePort() ) );
    edit( new File( config, "ejbsamples/ejbsamples-ejb/META-INF/orion-ejb-jar.xml" ), "\"EJBUSER\"", "\"" + TABLE + "\"" );

    // as OC4JServer.main does before it launches
    ApplicationServer.initConsole();
    server = OC4JServer.launchOC4JCommandline( new String[] { "-config", new File( config, "server.xml" ).getPath(), "-verbosity", "0",
      "-ports", "http:" + httpPort + ",rmi:" + rmiPort } );
  }

  @AfterClass
  public static void stopServer()
    throws Exception
  {
    InDefaultApplication.stop( server, properties, home );
    EntityApplication.update( "drop table if exists " + TABLE );
  }

  private static void copy( File from, File to )
    throws Exception
  {
    to.mkdirs();
    File[] files = from.listFiles();
    for ( int i = 0; i < files.length; i++ )
      if ( files[i].isDirectory() )
        copy( files[i], new File( to, files[i].getName() ) );
      else
        Files.copy( files[i].toPath(), new File( to, files[i].getName() ).toPath() );
  }

  private static void edit( File file, String text, String replacement )
    throws Exception
  {
    String content = new String( Files.readAllBytes( file.toPath() ), "UTF-8" );
    assertTrue( file + " holds " + text, content.contains( text ) );
    InDefaultApplication.write( file, content.replace( text, replacement ) );
  }

  private static void setEndTest( boolean end )
    throws Exception
  {
    Field field = EJBTester.class.getDeclaredField( "endTest" );
    field.setAccessible( true );
    field.setBoolean( null, end );
  }

  /**
   * Runs the loop code starts, with System.out and System.err caught, until two seconds after it
   * printed its first round; returns the rounds printed. Nothing may fail (no stack trace).
   */
  private static String[] runLoop( Callable code )
    throws Exception
  {
    PrintStream systemOut = System.out;
    PrintStream systemErr = System.err;
    ByteArrayOutputStream caught = new ByteArrayOutputStream();
    ByteArrayOutputStream errors = new ByteArrayOutputStream();
    ExecutorService executor = Executors.newSingleThreadExecutor();
    setEndTest( false );
    System.setOut( new PrintStream( caught, true ) );
    System.setErr( new PrintStream( errors, true ) );
    try
    {
      Future result = executor.submit( code );
      for ( long end = System.currentTimeMillis() + 20000; caught.toString().indexOf( '\n' ) < 0 && System.currentTimeMillis() < end; )
        Thread.sleep( 50 );
      Thread.sleep( 2000 );
      setEndTest( true );
      result.get( 30, TimeUnit.SECONDS );
    }
    finally
    {
      setEndTest( false );
      System.setOut( systemOut );
      System.setErr( systemErr );
      executor.shutdownNow();
    }
    assertEquals( "", errors.toString() );
    return caught.toString().trim().split( "\n" );
  }

  /**
   * Every round but the one ended by the flag is complete (the lines of the server's messages
   * aside); a key the loop left is a row whose password is its name.
   */
  private static void checkRounds( String[] lines )
    throws Exception
  {
    List rounds = new ArrayList();
    for ( int i = 0; i < lines.length; i++ )
      if ( LEGEND.matcher( lines[i] ).matches() )
        rounds.add( lines[i] );
    assertTrue( rounds.toString(), rounds.size() > 3 );
    for ( int i = 0; i < rounds.size() - 1; i++ )
      assertTrue( (String) rounds.get( i ), ROUND.matcher( (String) rounds.get( i ) ).matches() );

    List users = EntityApplication.rows( "select name, password from " + TABLE );
    for ( Iterator i = users.iterator(); i.hasNext(); )
    {
      String[] user = ( (String) i.next() ).split( "\\|" );
      assertEquals( user[0], user[1] );
    }
  }

  @Test( timeout = 60000 )
  public void theLoopRunsAgainstTheRemoteHome()
    throws Exception
  {
    // the login RMIConnection checks: EJBTester.main's user, in the application's own principals
    assertTrue( server.getApplication( "ejbsamples", null ).getUserManager().getUser( "admin" ).authenticate( "<password>" ) );
    // and the namespace-access rules it takes from the default application, which a remote lookup checks
    assertTrue( server.getApplication( "ejbsamples", null ).getContext().getNamespaceAccessController().hasReadAccess( "/com.dorbevel.ejb.EJBUser",
      server.getApplication( "ejbsamples", null ).getUserManager().getUser( "admin" ), null ) );
    Hashtable environment = new Hashtable();
    environment.put( Context.INITIAL_CONTEXT_FACTORY, "com.dorbevel.server.rmi.RMIInitialContextFactory" );
    environment.put( Context.PROVIDER_URL, "ormi://127.0.0.1:" + rmiPort + "/ejbsamples" );
    environment.put( Context.SECURITY_PRINCIPAL, "admin" );
    environment.put( Context.SECURITY_CREDENTIALS, "<password>" );
    final EJBUserHome home = (EJBUserHome) new InitialContext( environment ).lookup( "com.dorbevel.ejb.EJBUser" );
    checkRounds( runLoop( () ->
    {
      new EJBTester( home ).run();
      return null;
    } ) );
  }

  @Test( timeout = 60000 )
  public void theServletRunsTheLoopOnItsRequest()
    throws Exception
  {
    final String[] response = new String[1];
    checkRounds( runLoop( () ->
    {
      InputStream in = new URL( "http://127.0.0.1:" + httpPort + "/ejbsamples/ejbtest" ).openStream();
      response[0] = new String( in.readAllBytes(), "UTF-8" );
      in.close();
      return null;
    } ) );
    String[] lines = response[0].split( "\r?\n" );
    assertEquals( "Starting test threads", lines[0] );
    assertEquals( "Starting test threads", lines[1] );
    assertTrue( lines[2], lines[2].startsWith( "Home: " ) );
  }
}
