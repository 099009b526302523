package com.dorbevel.sql.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbevel.ejb.EJBUserHome;
import com.dorbevel.server.ejb.EntityApplication;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * EJBTester's create/find/remove loop against the EJBUser entity of a deployed application
 * (EntityApplication, the name "ejbsamples" and location "com.dorbevel.ejb.EJBUser" EJBTester.main
 * uses): through the remote home over ORMI, and on the request thread of EJBTestServlet. The loop
 * runs until the shared endTest flag is set, which the test does after a while.
 */
public class EJBTesterTest
{
  /**
   * One round of the loop: create, find and remove, each with the digit of an expected failure
   * (a key in use, a key not found).
   */
  private static final Pattern ROUND = Pattern.compile( "-1?\\$3?&[678]?" );

  private static final Pattern LEGEND = Pattern.compile( "[-$&0-9]+" );

  @ClassRule
  public static final EntityApplication application = new EntityApplication();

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

    List users = EntityApplication.rows( "select name, password from " + application.table( "ENT_USER" ) );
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
    final EJBUserHome home = (EJBUserHome) application.remoteContext().lookup( "com.dorbevel.ejb.EJBUser" );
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
      response[0] = application.get( "/shop/ejbtest" );
      return null;
    } ) );
    String[] lines = response[0].split( "\r?\n" );
    assertEquals( "Starting test threads", lines[0] );
    assertEquals( "Starting test threads", lines[1] );
    assertTrue( lines[2], lines[2].startsWith( "Home: " ) );
  }
}
