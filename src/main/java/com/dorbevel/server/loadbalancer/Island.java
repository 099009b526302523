package com.dorbevel.server.loadbalancer;

import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.w3c.dom.Node;

/**
 * A group of backend servers that share their sessions, so a client may go to any of them. In
 * load-balancer.xml an island is &lt;island&gt; with one &lt;server host="" port=""/&gt; per HTTP
 * server. The servers array is replaced, never changed in place, so getServers hands out a
 * complete snapshot.
 */
public class Island
  implements XMLizable
{
  public int id;
  private volatile BackendServer[] servers = new BackendServer[0];

  public Island( int id )
  {
    this.id = id;
  }

  public Island( Node node, int id )
    throws InstantiationException
  {
    this( id );
    for ( Node child = node.getFirstChild(); child != null; child = child.getNextSibling() )
    {
      if ( !child.getNodeName().equals( "server" ) )
        continue;

      String host = XMLUtils.getNodeAttribute( child, "host" );
      String port = XMLUtils.getNodeAttribute( child, "port" );
      if ( host == null || port == null )
        throw new InstantiationException( "<server> in <island> needs a host and a port" );
      try
      {
        addServer( new BackendServer( InetAddress.getByName( host ), XMLUtils.parseInt( "port", port ), this ) );
      }
      catch ( UnknownHostException e )
      {
        throw new InstantiationException( "Unknown host: " + host );
      }
    }
  }

  public BackendServer[] getServers()
  {
    return servers;
  }

  public boolean containsLiveServer()
  {
    BackendServer[] current = servers;
    for ( int i = 0; i < current.length; i++ )
    {
      if ( current[i].isAvailable() )
        return true;
    }
    return false;
  }

  private synchronized void addServer( BackendServer server )
  {
    BackendServer[] newServers = new BackendServer[servers.length + 1];
    System.arraycopy( servers, 0, newServers, 0, servers.length );
    newServers[servers.length] = server;
    servers = newServers;
  }

  public synchronized void removeServer( BackendServer server )
  {
    for ( int i = 0; i < servers.length; i++ )
    {
      if ( servers[i] == server )
      {
        BackendServer[] newServers = new BackendServer[servers.length - 1];
        System.arraycopy( servers, 0, newServers, 0, i );
        System.arraycopy( servers, i + 1, newServers, i, newServers.length - i );
        servers = newServers;
        return;
      }
    }
  }

  private BackendServer getServer( InetAddress address, int port )
  {
    BackendServer[] current = servers;
    for ( int i = 0; i < current.length; i++ )
    {
      if ( current[i].port == port && current[i].address.equals( address ) )
        return current[i];
    }
    return null;
  }

  /**
   * Marks the server alive, adding it when the island does not hold it. The random selection does
   * not weigh servers by load, so memoryUsed is not kept.
   */
  public synchronized void processAliveSignal( InetAddress address, int port, long memoryUsed )
  {
    BackendServer server = getServer( address, port );
    if ( server == null )
      addServer( new BackendServer( address, port, this ) );
    else
      server.setLastAlive( System.currentTimeMillis() );
  }

  /**
   * Marks the server dead and drops it; sessions bound to it then go to another server.
   */
  public synchronized void processDestroySignal( InetAddress address, int port )
  {
    BackendServer server = getServer( address, port );
    if ( server != null )
    {
      server.setLastAlive( -1L );
      removeServer( server );
    }
  }

  public void writeXML( PrintWriter out, String indention )
  {
    out.println( indention + "<island>" );
    BackendServer[] current = servers;
    for ( int i = 0; i < current.length; i++ )
    {
      out.println( indention + "\t<server host=\"" + XMLUtils.encode( current[i].address.getHostName() ) + "\" port=\"" + current[i].port + "\" />" );
    }
    out.println( indention + "</island>" );
  }
}
