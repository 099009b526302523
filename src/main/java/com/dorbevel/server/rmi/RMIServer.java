package com.dorbevel.server.rmi;

import com.dorbevel.net.AccessRegionSet;
import com.dorbevel.net.NetworkConnection;
import com.dorbevel.net.SocketNetworkConnection;
import com.dorbevel.net.http.HttpTunnelConnection;
import com.dorbevel.net.http.HttpTunnelProxyConnection;
import com.dorbevel.server.ApplicationContext;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ApplicationServerThread;
import com.dorbevel.server.cluster.ServerIdentification;
import com.dorbevel.util.SystemUtils;
import com.dorbevel.util.ThreadPool;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.CommunicationException;
import javax.naming.NamingException;
import javax.net.ssl.SSLSocketFactory;
import javax.servlet.http.HttpSession;

/**
 * The RMI side of a JVM. In the server it listens on the port of rmi.xml (or port.rmi), accepts
 * the connections of clients, other servers and the HTTP tunnel servlets, and holds the naming
 * contexts (RMIContext) of the applications, under the application's name (the default
 * application's is defaultContext). In a client (new RMIServer(null), or getInstance()) it holds
 * the connections to servers and the contexts RMIInitialContextFactory hands out.
 */
public class RMIServer
  implements Runnable
{
  public static final boolean DEBUG = SystemUtils.getSystemBoolean( "rmi.debug", false );

  /**
   * Set when a client asked for dedicated connections: each initial context then has its own
   * RMIServer and connections.
   */
  public static boolean dedicatedConnection;

  private static RMIServer instance;

  /**
   * Runs calls and context operations at the client end, where there is no server thread pool.
   */
  private static ThreadPool clientPool;

  public ApplicationServer server;

  /**
   * The port listened on; -1 in a client.
   */
  public int port = -1;

  /**
   * The open connections of this JVM's RMI side, to clients and to servers.
   */
  public List serverConnections = new ArrayList();

  public RMIContext defaultContext;

  /**
   * The id the next object sent on any connection is bound under.
   */
  public long currentID = 1;

  private Map contexts = new HashMap();
  private RMIServerConfig config;
  private ServerSocket socket;
  ClusteredRMIService clusterService;

  /**
   * The RMI side of a client (server null), or of a server that does not listen.
   */
  public RMIServer( ApplicationServer server )
  {
    this.server = server;
  }

  /**
   * Listens on the address and port of the configuration, and joins the cluster it names.
   */
  public RMIServer( ApplicationServer server, RMIServerConfig config )
    throws IOException
  {
    this( server );
    this.config = config;

    socket = new ServerSocket( config.getPort(), 50, config.getAddress() );
    port = socket.getLocalPort();

    synchronized ( RMIServer.class )
    {
      instance = this;
    }

    if ( config.isClustered() )
    {
      clusterService = new ClusteredRMIService( this, config.getClusterID() );
      try
      {
        server.getClusterListener( config.getClusterAddress(), config.getClusterPort(), config.getClusterID() ).addService( clusterService );
      }
      catch ( Exception e )
      {
        log( "Error joining the cluster at " + config.getClusterAddress() + ":" + config.getClusterPort(), e );
      }
    }

    ApplicationServerThread thread = new ApplicationServerThread( null, this, "RMIServer" );
    thread.setDaemon( true );
    thread.start();
  }

  /**
   * The RMI side of this JVM: the server's when it runs one, else a client one made on first use.
   */
  public static synchronized RMIServer getInstance()
  {
    if ( instance == null )
      instance = new RMIServer( null );

    return instance;
  }

  public RMIServerConfig getConfig()
  {
    return config;
  }

  public ServerSocket getSocket()
  {
    return socket;
  }

  public ApplicationServer getApplicationServer()
  {
    return server;
  }

  /**
   * Accepts connections until the socket is closed. Each is logged in on a thread of its own,
   * which then reads its messages; addresses the access mask of rmi.xml denies are closed at once.
   */
  public void run()
  {
    AccessRegionSet mask = config.getAccessRegionSet();

    while ( !socket.isClosed() )
    {
      final Socket client;
      try
      {
        client = socket.accept();
      }
      catch ( IOException e )
      {
        if ( !socket.isClosed() )
          log( "Error accepting an RMI connection", e );
        continue;
      }

      if ( mask != null && !mask.allow( client.getInetAddress() ) )
      {
        if ( DEBUG )
          System.out.println( "RMI connection from " + client.getInetAddress() + " denied by the access mask" );
        try
        {
          client.close();
        }
        catch ( IOException e )
        {
        }
        continue;
      }

      Thread thread = new ApplicationServerThread( null, new Runnable()
      {
        public void run()
        {
          try
          {
            connect( new SocketNetworkConnection( client ), false, null, false );
          }
          catch ( Exception e )
          {
            if ( DEBUG )
              log( "RMI connection from " + client.getInetAddress() + " refused", e );
          }
        }
      }, "RMIConnection " + client.getInetAddress() );
      thread.setDaemon( true );
      thread.start();
    }
  }

  /**
   * Serves a connection that a client opened: reads its login, and then its messages, in this
   * thread until it ends (launchThread false) or in a thread of its own. A refused login throws
   * NamingException after the refusal is sent.
   */
  public RMIConnection connect( NetworkConnection connection, boolean launchThread, HttpSession session, boolean secure )
    throws IOException, NamingException
  {
    return connect( connection, launchThread, false, session, secure );
  }

  /**
   * As the four-argument form; clusterConnection marks a connection between cluster nodes, the
   * session is the HTTP session of a tunnel (ended with the connection), and secure tells that
   * the tunnel came over a secure HTTP connection.
   */
  public RMIConnection connect( NetworkConnection connection, boolean launchThread, boolean clusterConnection, HttpSession session, boolean secure )
    throws IOException, NamingException
  {
    RMIConnection rmiConnection = new RMIConnection( this, connection, false );
    rmiConnection.clusterConnection = clusterConnection;
    rmiConnection.secure = secure;

    if ( !rmiConnection.accept() )
      return null;

    rmiConnection.httpSession = session;
    addConnection( rmiConnection );

    if ( launchThread )
      rmiConnection.startReader();
    else
      rmiConnection.run();

    return rmiConnection;
  }

  /**
   * A connection, logged in as the user, to the server at the address, serving the context's
   * application; an open connection to the same server, application and user is used again. With
   * a tunnel path the connection goes through the HTTP tunnel servlet there.
   */
  public RMIConnection getConnection( InetAddress address, int port, String username, String password, RMIContext context, boolean clusterConnection, String tunnelPath, boolean secure )
    throws NamingException
  {
    synchronized ( serverConnections )
    {
      for ( Iterator i = serverConnections.iterator(); i.hasNext(); )
      {
        RMIConnection connection = (RMIConnection) i.next();

        if ( connection.isAlive() && connection.domain == context && connection.connects( address, port, username, password, tunnelPath ) )
          return connection;
      }
    }

    RMIConnection connection = openConnection( address, port, username, password, context, clusterConnection, tunnelPath, secure );
    addConnection( connection );
    context.addConnection( connection );

    return connection;
  }

  /**
   * Opens and logs in a client connection for the context, with its own reader thread, without
   * making it one of this JVM's connections.
   */
  RMIConnection openConnection( InetAddress address, int port, String username, String password, RMIContext context, boolean clusterConnection, String tunnelPath, boolean secure )
    throws NamingException
  {
    NetworkConnection networkConnection = null;

    try
    {
      if ( tunnelPath == null )
      {
        Socket s = secure ? SSLSocketFactory.getDefault().createSocket( address, port ) : new Socket( address, port );
        networkConnection = new SocketNetworkConnection( s );
      }
      else if ( RMIInitialContextFactory.usingProperTunneling() )
        networkConnection = new HttpTunnelProxyConnection( address, port, tunnelPath, secure );
      else
        networkConnection = new HttpTunnelConnection( address, port, tunnelPath, secure );

      RMIConnection connection = new RMIConnection( this, networkConnection, true );
      connection.clusterConnection = clusterConnection;
      connection.setTarget( address, port, username, password, tunnelPath, secure );
      connection.domain = context;
      connection.currentRemoteDomain = context;
      connection.login();
      connection.startReader();

      return connection;
    }
    catch ( IOException e )
    {
      if ( networkConnection != null )
      {
        try
        {
          networkConnection.close();
        }
        catch ( IOException ignored )
        {
        }
      }

      CommunicationException ce = new CommunicationException( "Error communicating with the server at " + address.getHostAddress() + ":" + port + ( tunnelPath == null ? "" : tunnelPath ) + ": " + e.getMessage() );
      ce.setRootCause( e );
      throw ce;
    }
  }

  void addConnection( RMIConnection connection )
  {
    synchronized ( serverConnections )
    {
      serverConnections.add( connection );
    }
  }

  void removeConnection( RMIConnection connection )
  {
    synchronized ( serverConnections )
    {
      serverConnections.remove( connection );
    }
  }

  /**
   * The context of the application (null for the default application). An existing one is
   * returned, and takes the application context when one is given; otherwise one is made when an
   * application context is given or local is false (a client's context); else null.
   */
  public RMIContext getContext( String domain, Hashtable environment, ApplicationContext applicationContext, boolean local, boolean dedicated )
  {
    synchronized ( contexts )
    {
      RMIContext context = domain == null ? defaultContext : (RMIContext) contexts.get( domain );

      if ( context == null )
      {
        if ( applicationContext == null && local )
          return null;

        context = new RMIContext( this, domain, applicationContext, dedicated );
        if ( environment != null )
          context.environment = new HashMap( environment );
      }
      else if ( applicationContext != null )
        context.setApplicationContext( applicationContext );

      return context;
    }
  }

  /**
   * Called by the constructor of RMIContext.
   */
  void addContext( RMIContext context )
  {
    synchronized ( contexts )
    {
      if ( context.domain == null )
        defaultContext = context;
      else
        contexts.put( context.domain, context );
    }
  }

  /**
   * The entry of one binding as the cluster replicates it: the transfer mask, then the length and
   * bytes of the serialized value, or -1 when the binding is removed.
   */
  public void writeEntry( DataOutputStream out, Object value, int mask )
    throws IOException, NamingException
  {
    out.writeInt( mask );

    if ( value == null )
      out.writeInt( -1 );
    else
    {
      byte[] bytes = ClusteredRMIService.compressObject( value );
      out.writeInt( bytes.length );
      out.write( bytes );
    }
  }

  /**
   * The bindings of all contexts, for a node joining the cluster: for each context true, its
   * name ("" for the default one) and its entries; false ends the list.
   */
  public void writeEntries( DataOutputStream out )
    throws IOException
  {
    List all;
    synchronized ( contexts )
    {
      all = new ArrayList( contexts.values() );
      if ( defaultContext != null )
        all.add( 0, defaultContext );
    }

    for ( Iterator i = all.iterator(); i.hasNext(); )
    {
      RMIContext context = (RMIContext) i.next();

      out.writeBoolean( true );
      out.writeUTF( context.domain == null ? "" : context.domain );
      context.writeEntries( out );
    }

    out.writeBoolean( false );
  }

  /**
   * This server and the cluster nodes it knows, as the clients of a lookup: URL reach them.
   */
  ServerIdentification[] getServers()
    throws IOException
  {
    InetAddress address = config == null ? InetAddress.getLocalHost() : config.getAddress();
    if ( address.isAnyLocalAddress() )
      address = InetAddress.getLocalHost();

    List servers = new ArrayList();
    servers.add( new ServerIdentification( address.getHostAddress(), port, 0 ) );

    if ( clusterService != null )
    {
      ServerIdentification[] peers = clusterService.getKnownPeers();
      for ( int i = 0; peers != null && i < peers.length; i++ )
        servers.add( peers[i] );
    }

    return (ServerIdentification[]) servers.toArray( new ServerIdentification[servers.size()] );
  }

  /**
   * Runs a call or context operation: on the server's thread pool, or at a client on a pool of
   * its own.
   */
  void launch( Runnable runnable )
  {
    if ( server != null )
      server.getThreadPool().launch( runnable );
    else
    {
      synchronized ( RMIServer.class )
      {
        if ( clientPool == null )
          clientPool = new ThreadPool( 0, 100 );
      }
      clientPool.launch( runnable );
    }
  }

  /**
   * Stops listening and closes every connection.
   */
  public void destroy()
  {
    if ( socket != null )
    {
      try
      {
        socket.close();
      }
      catch ( IOException e )
      {
      }
    }

    List open;
    synchronized ( serverConnections )
    {
      open = new ArrayList( serverConnections );
    }
    for ( Iterator i = open.iterator(); i.hasNext(); )
      ( (RMIConnection) i.next() ).disconnect( "RMI server shut down", false );

    synchronized ( RMIServer.class )
    {
      if ( instance == this )
        instance = null;
    }
  }

  public void log( String message, Throwable throwable )
  {
    if ( server != null )
      server.log( message, throwable );
    else
    {
      System.err.println( message );
      if ( throwable != null )
        throwable.printStackTrace();
    }
  }
}
