package com.oracle.iiop.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.OC4JServer;
import com.dorbevel.server.ejb.compilation.Compilation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

import org.junit.Test;

/**
 * The server started with the IIOP extension in its internal settings serves the default
 * application's naming context on the IIOP port; a client in another JVM looks up the remote home
 * of a stateless session bean there through IIOPInitialContextFactory, directly and through OPMN,
 * and calls the bean. Callers over IIOP have no login: they are the anonymous user.
 */
public class IIOPServerTest
{
  @Test( timeout = 120000 )
  public void clientInAnotherJVMLooksUpAStatelessBeansHomeOverIIOPAndCallsTheBean()
    throws Exception
  {
    Properties properties = (Properties) System.getProperties().clone();
    File home = Files.createTempDirectory( "iiop" ).toFile();
    ServerSocket opmn = new ServerSocket( 0, 1, InetAddress.getLoopbackAddress() );
    int port = freePort();
    ApplicationServer server = null;
    boolean iiopGen = Compilation.iiopGen;
    try
    {
      write( new File( home, "config/server.xml" ), "<application-server><principals path=\"principals.xml\" /><global-application name=\"default\" path=\"application.xml\" /></application-server>" );
      write( new File( home, "config/principals.xml" ), "<principals><groups /><users><user username=\"anonymous\" password=\"\" /></users></principals>" );
      write( new File( home, "config/application.xml" ), "<orion-application><ejb-module path=\"greeter\" /></orion-application>" );
      write( new File( home, "config/greeter/META-INF/ejb-jar.xml" ), "<ejb-jar><enterprise-beans><session><ejb-name>Greeter</ejb-name>"
        + "<home>" + GreeterHome.class.getName() + "</home><remote>" + Greeter.class.getName() + "</remote><ejb-class>" + GreeterBean.class.getName() + "</ejb-class>"
        + "<session-type>Stateless</session-type><transaction-type>Container</transaction-type></session></enterprise-beans></ejb-jar>" );
      write( new File( home, "config/internal-settings.xml" ), "<internal-settings><server-extension-provider name=\"IIOP\" class=\"com.oracle.iiop.server.IIOPServerExtensionProvider\">"
        + "<sep-property name=\"port\" value=\"" + port + "\" /><sep-property name=\"host\" value=\"localhost\" /></server-extension-provider></internal-settings>" );
      // the ORB listens on loopback only
      System.setProperty( "com.sun.corba.ee.ORBServerHost", "localhost" );
      // the beans' homes and objects are served over IIOP (-DGenerateIIOP=true)
      Compilation.iiopGen = true;

      server = OC4JServer.launchOC4JCommandline( new String[] { "-config", new File( home, "config/server.xml" ).getPath(), "-verbosity", "0" } );
      new Socket( "localhost", port ).close();

      Thread opmnAnswer = answerOpmn( opmn, "home iiop", "localhost " + port );

      String url = "corbaname::localhost:" + port + "#default";
      // first a plain InitialContext with the full corbaname URL, before the factory sets the ORB class
      List lines = runClient( new String[] { "", url + "/Greeter", url, "Greeter", url, "Missing", "opmn:corbaname::localhost:" + opmn.getLocalPort() + ":home#default", "Greeter" } );
      opmnAnswer.join( 10000 );

      assertEquals( "[Hello, IIOP, [Hello, IIOP], Hello, IIOP, [Hello, IIOP], javax.naming.NameNotFoundException, Hello, IIOP, [Hello, IIOP]]", lines.toString() );
    }
    finally
    {
      if ( server != null )
        server.destroy( "test" );
      Compilation.iiopGen = iiopGen;
      opmn.close();
      System.setProperties( properties );
      delete( home );
    }

    try
    {
      new Socket( "localhost", port ).close();
      fail( "The IIOP port is still open after the server stopped" );
    }
    catch ( IOException e )
    {
      // closed with the server
    }
  }

  /**
   * The client: for each URL and name it looks the home up, creates an object and has it greet,
   * and prints the greeting and the greetings of the Enumeration the object returns, or the class
   * of the exception. An empty URL looks the name up in a plain InitialContext.
   */
  public static void main( String[] args )
    throws Exception
  {
    for ( int i = 0; i < args.length; i += 2 )
    {
      Hashtable environment = new Hashtable();
      if ( args[i].length() > 0 )
      {
        environment.put( Context.INITIAL_CONTEXT_FACTORY, IIOPInitialContextFactory.class.getName() );
        environment.put( Context.PROVIDER_URL, args[i] );
      }
      try
      {
        Object found = new InitialContext( environment ).lookup( args[i + 1] );
        GreeterHome greeterHome = (GreeterHome) PortableRemoteObject.narrow( found, GreeterHome.class );
        Greeter greeter = greeterHome.create();
        System.out.println( greeter.greet( "IIOP" ) );
        System.out.println( Collections.list( greeter.greetings( "IIOP" ) ) );
      }
      catch ( Exception e )
      {
        System.out.println( e.getClass().getName() );
      }
    }
    System.exit( 0 );
  }

  private static List runClient( String[] args )
    throws Exception
  {
    List command = new ArrayList();
    command.add( new File( System.getProperty( "java.home" ), "bin/java" ).getPath() );
    command.add( "-cp" );
    command.add( System.getProperty( "java.class.path" ) );
    command.add( IIOPServerTest.class.getName() );
    for ( int i = 0; i < args.length; i++ )
      command.add( args[i] );

    Process process = new ProcessBuilder( command ).redirectErrorStream( true ).start();
    List lines = new ArrayList();
    BufferedReader in = new BufferedReader( new InputStreamReader( process.getInputStream() ) );
    for ( String line = in.readLine(); line != null; line = in.readLine() )
      if ( !line.startsWith( "WARNING" ) )
        lines.add( line );
    assertTrue( "client did not end", process.waitFor( 60, TimeUnit.SECONDS ) );
    return lines;
  }

  /**
   * Answers one request of OPMN's with the answer, if it is the request expected.
   */
  private static Thread answerOpmn( final ServerSocket opmn, final String request, final String answer )
  {
    Thread thread = new Thread()
    {
      public void run()
      {
        try
        {
          Socket socket = opmn.accept();
          if ( request.equals( new BufferedReader( new InputStreamReader( socket.getInputStream(), "UTF-8" ) ).readLine() ) )
          {
            PrintWriter out = new PrintWriter( socket.getOutputStream() );
            out.print( answer + "\n" );
            out.flush();
          }
          socket.close();
        }
        catch ( IOException e )
        {
          // the test fails on the client's answer
        }
      }
    };
    thread.start();
    return thread;
  }

  private static int freePort()
    throws IOException
  {
    ServerSocket socket = new ServerSocket( 0, 1, InetAddress.getLoopbackAddress() );
    int port = socket.getLocalPort();
    socket.close();
    return port;
  }

  private static void write( File file, String text )
    throws IOException
  {
    file.getParentFile().mkdirs();
    FileWriter out = new FileWriter( file );
    out.write( text );
    out.close();
  }

  private static void delete( File file )
  {
    File[] children = file.listFiles();
    for ( int i = 0; children != null && i < children.length; i++ )
      delete( children[i] );
    file.delete();
  }
}
