package com.dorbevel.server.cluster;

import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.OC4JServer;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.rmi.RMIContext;
import com.dorbevel.server.rmi.RMIServerConfig;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;

import javax.ejb.Handle;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

/**
 * One server of ClusterNamespaceTest, run in a network namespace by `ip netns exec`. It starts the
 * server of the config directory given as OC4JServer.main does (node id, console), answers
 * "started", then one line per command it reads (each answer begins with "= "):
 *   peers                    the number of other servers its cluster listener knows
 *   bind NAME VALUE          binds the string in the server's (replicated) RMI naming tree
 *   lookup NAME              the value bound there, or "none"
 *   get URL [SESSIONID]      an HTTP GET (with that session): "SESSIONID BODY"
 *   bean VALUE               creates a Counter stateful bean of the application "cluster", gives
 *                            it the value and prints its handle (serialized, Base64)
 *   handle HANDLE            the value of the bean of the handle, reached through this server
 *   stop                     stops the server (which announces that it leaves) and exits
 */
public class ClusterNode
{
  public static void main( String[] args )
    throws Exception
  {
    // as OC4JServer.main does before it launches: each server of a cluster has a node id of its own
    Method initNodeId = OC4JServer.class.getDeclaredMethod( "initNodeId" );
    initNodeId.setAccessible( true );
    initNodeId.invoke( null );
    ApplicationServer.initConsole();
    ApplicationServer server = OC4JServer.launchOC4JCommandline( new String[] { "-config", args[0] + "/server.xml", "-verbosity", "0" } );
    RMIServerConfig rmi = server.getConfig().getRMIServerConfig();
    ClusterListener listener = server.getClusterListener( rmi.getClusterAddress(), rmi.getClusterPort(), rmi.getClusterID() );
    RMIContext naming = server.getRMIServer().getContext( null, null, null, true, false );
    // the bean commands run as code of the application does (a client of the server's own ORMI
    // port in its JVM would reach the server's context of the application itself)
    ThreadState.getCurrentState().contextContainer = server.getApplication( "cluster", null );
    answer( "started" );

    BufferedReader in = new BufferedReader( new InputStreamReader( System.in ) );
    for ( String line; ( line = in.readLine() ) != null; )
    {
      String[] c = line.split( " " );
      try
      {
        if ( c[0].equals( "peers" ) )
          answer( listener.getKnownPeers().length );
        else if ( c[0].equals( "bind" ) )
        {
          naming.rebind( c[1], c[2] );
          answer( "bound" );
        }
        else if ( c[0].equals( "lookup" ) )
        {
          Object value;
          try
          {
            value = naming.lookup( c[1] );
          }
          catch ( javax.naming.NameNotFoundException e )
          {
            value = "none";
          }
          answer( value );
        }
        else if ( c[0].equals( "get" ) )
        {
          HttpURLConnection http = (HttpURLConnection) new URL( c[1] ).openConnection();
          if ( c.length > 2 )
            http.setRequestProperty( "Cookie", "JSESSIONID=" + c[2] );
          InputStream body = http.getInputStream();
          String cookie = http.getHeaderField( "Set-Cookie" );
          String session = c.length > 2 ? c[2] : cookie.substring( cookie.indexOf( '=' ) + 1 ).split( ";" )[0];
          answer( session + " " + new String( body.readAllBytes() ).trim() );
        }
        else if ( c[0].equals( "bean" ) )
        {
          CounterHome home = (CounterHome) PortableRemoteObject.narrow( new InitialContext().lookup( "Counter" ), CounterHome.class );
          Counter counter = home.create();
          counter.setValue( c[1] );
          ByteArrayOutputStream bytes = new ByteArrayOutputStream();
          ObjectOutputStream out = new ObjectOutputStream( bytes );
          out.writeObject( counter.getHandle() );
          out.close();
          answer( Base64.getEncoder().encodeToString( bytes.toByteArray() ) );
        }
        else if ( c[0].equals( "handle" ) )
        {
          Handle handle = (Handle) new ObjectInputStream( new ByteArrayInputStream( Base64.getDecoder().decode( c[1] ) ) ).readObject();
          answer( ( (Counter) PortableRemoteObject.narrow( handle.getEJBObject(), Counter.class ) ).getValue() );
        }
        else if ( c[0].equals( "stop" ) )
        {
          server.destroy( "stopped by the test" );
          answer( "stopped" );
          System.exit( 0 );
        }
      }
      catch ( Exception e )
      {
        answer( "error " + e );
      }
    }
  }

  /**
   * An answer to the test, marked so that it tells it from what the server prints itself.
   */
  private static void answer( Object text )
  {
    System.out.println( "= " + text );
  }
}
