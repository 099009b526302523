package com.dorbevel.util;

import com.dorbevel.server.cluster.ServerIdentification;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Asks the process manager (OPMN) at its request port which servers of an OC4J instance listen for
 * a protocol ("rmi", "iiop"), for clients whose URL starts with "opmn:".
 * The request is one line, "instance protocol"; the answer is one line per server, "host port",
 * up to the end of the connection.
 */
public class OpmnHelper
{
  public static boolean _debug = SystemUtils.getSystemBoolean( "opmn.debug", false );

  public static ServerIdentification[] getOc4jServers( String host, int port, String oc4jInstanceName, String protocol )
    throws IOException
  {
    List servers = new ArrayList();
    Socket socket = new Socket( host, port );
    try
    {
      Writer out = new OutputStreamWriter( socket.getOutputStream(), "UTF-8" );
      out.write( oc4jInstanceName + " " + protocol + "\n" );
      out.flush();

      BufferedReader in = new BufferedReader( new InputStreamReader( socket.getInputStream(), "UTF-8" ) );
      for ( String line = in.readLine(); line != null; line = in.readLine() )
      {
        StringTokenizer tokens = new StringTokenizer( line );
        try
        {
          // OPMN names no node ids
          servers.add( new ServerIdentification( tokens.nextToken(), Integer.parseInt( tokens.nextToken() ), 0 ) );
        }
        catch ( RuntimeException e )
        {
          throw new IOException( "OPMN at " + host + ":" + port + " answered a bad line: " + line );
        }
      }
    }
    finally
    {
      socket.close();
    }
    return (ServerIdentification[]) servers.toArray( new ServerIdentification[servers.size()] );
  }
}
