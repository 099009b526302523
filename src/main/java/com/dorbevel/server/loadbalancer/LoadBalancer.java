package com.dorbevel.server.loadbalancer;

import com.dorbevel.util.ByteString;
import com.dorbevel.util.SystemUtils;
import com.dorbevel.util.ThreadPool;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The load balancer program. It listens on the host and port of its load-balancer.xml and hands
 * each client connection to a ProxiedConnection, which relays the requests to a backend HTTP server
 * that defaultSiteBalancer picks: the server a session is bound to, else one of the client's
 * island, else a random one.
 *
 * Which servers live comes from the islands of load-balancer.xml: every taskmanager-interval
 * (default 1000 ms) each configured server whose island id lies between minimum-island and
 * maximum-island is tried with a connection, and reported alive to the site balancer when it
 * accepts, destroyed when it does not. A client that finds no live server waits for one up to
 * server-connection-timeout ms (default 15000, the client socket's timeout) and is then answered
 * 503. Every tick also runs the LoadBalancerTask.
 *
 * Usage: java com.dorbevel.server.loadbalancer.LoadBalancer load-balancer.xml
 * The system property loadbalancer.debug=true prints the routing of each connection.
 */
public class LoadBalancer
  implements Runnable
{
  public boolean debug = SystemUtils.getSystemBoolean( "loadbalancer.debug", false );
  public HttpSiteBalancer defaultSiteBalancer;

  private LoadBalancerConfig config;
  private ThreadPool threadPool;
  private ScheduledThreadPoolExecutor tasks;
  private ServerSocket serverSocket;
  private Set connections = new HashSet();
  private long interval;
  private long serverWait;

  public LoadBalancer( LoadBalancerConfig config )
    throws InstantiationException
  {
    this.config = config;
    if ( !"random".equals( config.getServerSelector() ) )
      throw new InstantiationException( "Unknown selection-type: " + config.getServerSelector() );

    defaultSiteBalancer = new HttpSiteBalancer( this, null );
    defaultSiteBalancer.useSessionID = config.getUseSessionID();
    defaultSiteBalancer.useIP = config.getUseIP();
    ServerSelector selector = new RandomServerSelector();
    selector.init( this );
    defaultSiteBalancer.setServerSelector( selector );

    threadPool = new ThreadPool( SystemUtils.getSystemInteger( "threadpool.min", 20 ), SystemUtils.getSystemInteger( "threadpool.max", 200 ) );
    interval = config.getTaskManagerInterval() > 0 ? config.getTaskManagerInterval() : 1000L;
    serverWait = config.getServerConnectionTimeout() > 0 ? config.getServerConnectionTimeout() : 15000L;
  }

  /**
   * Learns which servers live, opens the listening socket and starts accepting on a thread of its
   * own.
   */
  public void start()
    throws IOException
  {
    checkServers();
    serverSocket = new ServerSocket( config.getPort(), 50, config.getAddress() );

    tasks = new ScheduledThreadPoolExecutor( 2, runnable ->
    {
      Thread thread = new Thread( runnable, "LoadBalancer tasks" );
      thread.setDaemon( true );
      return thread;
    } );
    tasks.setRemoveOnCancelPolicy( true );
    tasks.scheduleAtFixedRate( new LoadBalancerTask( this ), interval, interval, TimeUnit.MILLISECONDS );
    tasks.scheduleWithFixedDelay( this::checkServers, interval, interval, TimeUnit.MILLISECONDS );

    new Thread( this, "LoadBalancer " + serverSocket.getLocalSocketAddress() ).start();
  }

  public void run()
  {
    while ( !serverSocket.isClosed() )
    {
      Socket socket;
      try
      {
        socket = serverSocket.accept();
      }
      catch ( IOException e )
      {
        if ( !serverSocket.isClosed() )
          System.err.println( "Error accepting a connection: " + e.getMessage() );
        continue;
      }

      ProxiedConnection connection = new ProxiedConnection( this );
      synchronized ( connections )
      {
        connections.add( connection );
      }
      try
      {
        connection.init( socket );
      }
      catch ( IOException e )
      {
        connection.close();
        releaseConnection( connection );
      }
    }
  }

  /**
   * Stops accepting and closes the open connections.
   */
  public void stop()
    throws IOException
  {
    serverSocket.close();
    tasks.shutdownNow();

    List open;
    synchronized ( connections )
    {
      open = new ArrayList( connections );
    }
    for ( int i = 0; i < open.size(); i++ )
    {
      ( (ProxiedConnection) open.get( i ) ).close();
    }
  }

  /**
   * The alive/destroy feed of the configured servers.
   */
  private void checkServers()
  {
    List islands = config.getIslands();
    for ( int i = 0; i < islands.size(); i++ )
    {
      Island island = (Island) islands.get( i );
      if ( island.id < config.getMinimumIsland() || island.id > config.getMaximumIsland() )
        continue;

      BackendServer[] servers = island.getServers();
      for ( int j = 0; j < servers.length; j++ )
      {
        if ( accepts( servers[j] ) )
          defaultSiteBalancer.processAlive( servers[j].getAddress(), servers[j].getPort(), island.id, 0L );
        else
          defaultSiteBalancer.processDestroy( servers[j].getAddress(), servers[j].getPort(), island.id );
      }
    }
  }

  private boolean accepts( BackendServer server )
  {
    try ( Socket probe = new Socket() )
    {
      probe.connect( new InetSocketAddress( server.getAddress(), server.getPort() ), (int) interval );
      return true;
    }
    catch ( IOException e )
    {
      return false;
    }
  }

  public ThreadPool getThreadPool()
  {
    return threadPool;
  }

  public boolean getUseKeepAlives()
  {
    return config.getUseKeepAlives();
  }

  public void timeoutBindings()
  {
    defaultSiteBalancer.timeoutBindings();
  }

  /**
   * A connection to the server the site balancer (null: the default one) routes this client to.
   * While no server lives it waits up to server-connection-timeout, then the wait is interrupted.
   */
  public Socket getServerSideSocket( HttpSiteBalancer siteBalancer, InetAddress remote, ByteString sessionID, Object connection )
    throws InterruptedException
  {
    WaitLimit limit = new WaitLimit();
    Future timeout = tasks.schedule( limit, serverWait, TimeUnit.MILLISECONDS );
    try
    {
      return ( siteBalancer == null ? defaultSiteBalancer : siteBalancer ).getServerSideSocket( remote, sessionID, connection );
    }
    finally
    {
      limit.end();
      timeout.cancel( false );
    }
  }

  /**
   * A connection ended: it is no longer closed by stop.
   */
  public void releaseConnection( Object connection )
  {
    synchronized ( connections )
    {
      connections.remove( connection );
    }
  }

  /**
   * Interrupts the thread that made it, unless that thread has ended its wait first.
   */
  private static class WaitLimit
    implements Runnable
  {
    private Thread waiting = Thread.currentThread();

    public synchronized void run()
    {
      if ( waiting != null )
        waiting.interrupt();
    }

    synchronized void end()
    {
      waiting = null;
      // a limit that struck after the wait was over must not hit the thread's next work
      Thread.interrupted();
    }
  }

  public static void main( String[] args )
    throws IOException
  {
    if ( args.length != 1 )
    {
      System.err.println( "Usage: java com.dorbevel.server.loadbalancer.LoadBalancer load-balancer.xml" );
      System.exit( 1 );
    }

    LoadBalancer loadBalancer;
    try
    {
      LoadBalancerConfig config = new LoadBalancerConfig();
      config.init( new File( args[0] ).toURI().toURL() );
      loadBalancer = new LoadBalancer( config );
    }
    catch ( InstantiationException e )
    {
      System.err.println( "Error reading " + args[0] + ": " + e.getMessage() );
      System.exit( 1 );
      return;
    }
    loadBalancer.start();
    System.out.println( "Load balancer listening on " + loadBalancer.serverSocket.getLocalSocketAddress() );
  }
}
