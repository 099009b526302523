package com.dorbevel.server.jms;

import com.dorbevel.net.SocketNetworkConnection;
import com.dorbevel.security.Group;
import com.dorbevel.security.User;
import com.dorbevel.security.UserManager;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.administration.ManagedObjects;
import com.dorbevel.server.jms.deployment.ConnectionFactoryConfig;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.naming.Context;
import javax.naming.NamingException;

import oracle.oc4j.admin.management.callbackinterfaces.JMSResourceCallBackIf;

/**
 * The JMS server of a jms.xml: the broker (JMSProvider) with the configured queues and topics (and
 * the special exception queue, where expired and undeliverable messages go), their persistence
 * files and transaction log, the connection factories, a socket on the configured port whose
 * clients each get a JMSRequestHandler, and a thread that expires messages. Clients in the same JVM
 * find the broker through getJMSServer and call it directly. bind puts the factories and
 * destinations at their locations in a naming context. Users log in against the server's user
 * manager; the administrative calls need a user of the "administrators" group.
 */
public final class JMSServer
  implements JMSResourceCallBackIf
{
  public static final boolean DEBUG = ( (Boolean) Knobs.getKnob( "oc4j.jms.debug" ) ).booleanValue();

  /**
   * Whether the J2EE 1.4 restrictions on JMS inside containers apply.
   */
  public static final boolean J2EE14 = ( (Boolean) Knobs.getKnob( "oc4j.jms.j2ee14" ) ).booleanValue();

  public static final boolean USE_PERSISTENCE = ( (Boolean) Knobs.getKnob( "oc4j.jms.usePersistence" ) ).booleanValue();

  /**
   * Whether a transacted session receives the messages it sent before it commits.
   */
  public static final boolean INTRA_SESSION = ( (Boolean) Knobs.getKnob( "oc4j.jms.intraSession" ) ).booleanValue();

  public static final long EXPIRATION_INTERVAL = ( (Long) Knobs.getKnob( "oc4j.jms.expirationInterval" ) ).longValue();

  /**
   * The name and location of the queue that keeps expired messages and messages their listeners
   * kept failing on.
   */
  static final String EXCEPTION_QUEUE = "jms/Oc4jJmsExceptionQueue";

  private static final String ADMIN_GROUP = "administrators";

  /**
   * The running servers of this JVM, the latest last.
   */
  private static final List s_servers = new ArrayList();

  //===========================================================================
  // START AND STOP
  //===========================================================================

  /**
   * Starts the server; users is null for a server that lets everyone in.
   */
  public JMSServer( JMSServerConfig config, UserManager users )
    throws InstantiationException
  {
    m_config = config;
    m_users = users;
    m_dmsName = "/JMS/Server." + config.getPort();
    JMSStats.noun( m_dmsName, "JMSServerStats" );
    m_provider = new JMSProvider( this );

    try
    {
      m_txMap = new TxMap( hasPersistenceFiles() ? getTxFile() : null );
      createDestinations();
      m_txMap.recovered();
      createFactories();
      m_socket = openSocket();
    }
    catch ( Throwable ex )
    {
      close();
      JMSUtils.toInstantiationException( toString(), ex );
    }

    m_alive = true;
    synchronized ( s_servers )
    {
      s_servers.add( this );
    }
    ManagedObjects.registerJMSServer( this );
    JMSStats.state( m_dmsName, "host", "" + m_config.getAddress() );
    JMSStats.state( m_dmsName, "port", m_socket.getLocalPort() );

    daemon( "JMSServer[" + m_socket.getLocalPort() + "]", new Runnable()
    {
      public void run()
      {
        accept();
      }
    } );
    daemon( "JMSServer[" + m_socket.getLocalPort() + "] expiration", new Runnable()
    {
      public void run()
      {
        while ( m_alive )
        {
          JMSUtils.sleep( EXPIRATION_INTERVAL );
          if ( m_alive )
            m_provider.expireMessages();
        }
      }
    } );
  }

  public String toString()
  {
    return "JMSServer[" + getLocation() + "]";
  }

  /**
   * Where the server listens: host:port.
   */
  public String getLocation()
  {
    return JMSUtils.normalize( m_config.getAddress() == null || m_config.getAddress().isAnyLocalAddress() ? null : m_config.getAddress().getHostAddress() ) + ":" + m_config.getPort();
  }

  public String getResourceName()
  {
    return toString();
  }

  /**
   * The jms.xml the server was started from, or null.
   */
  public String getDescription()
  {
    return m_config.getURL() == null ? null : m_config.getURL().toString();
  }

  /**
   * Whether it serves queues of its configuration.
   */
  public boolean isQueue()
  {
    return !m_config.getQueueMappings().isEmpty();
  }

  public boolean isTopic()
  {
    return !m_config.getTopicMappings().isEmpty();
  }

  /**
   * Stops the server: its clients are cut off, their uncommitted work rolled back, the
   * destinations and their files closed. A configuration the administration changed is written
   * to jms.xml.
   */
  public void close()
  {
    ManagedObjects.unregisterJMSServer( this );
    synchronized ( s_servers )
    {
      s_servers.remove( this );
    }
    m_alive = false;

    try
    {
      if ( m_socket != null )
        m_socket.close();
    }
    catch ( IOException ex )
    {
      JMSUtils.warn( "close", ex );
    }

    for ( Iterator iter = getClients().iterator(); iter.hasNext(); )
      ( (JMSRequestHandler) iter.next() ).die();

    m_provider.closeAllConnections();
    synchronized ( m_provider )
    {
      for ( Iterator iter = m_provider.getDestinationMap().values().iterator(); iter.hasNext(); )
      {
        ServerDestination sdest = (ServerDestination) iter.next();
        try
        {
          sdest.close();
        }
        catch ( Throwable ex )
        {
          JMSUtils.warn( "close(" + sdest + ")", ex );
        }
      }
      m_provider.clearState();
    }

    try
    {
      if ( m_txMap != null )
        m_txMap.close();
      if ( m_config.isDirty() )
        m_config.sync();
    }
    catch ( Throwable ex )
    {
      JMSUtils.warn( "close", ex );
    }
    JMSStats.close( m_dmsName );
  }

  /**
   * Binds the connection factories and the destinations at their locations.
   */
  public void bind( Context context )
    throws NamingException
  {
    for ( Iterator iter = m_locations.entrySet().iterator(); iter.hasNext(); )
    {
      Map.Entry entry = (Map.Entry) iter.next();
      context.rebind( (String) entry.getKey(), entry.getValue() );
    }
  }

  /**
   * The factory or destination configured at a location, or null.
   */
  public Object lookup( String location )
  {
    return m_locations.get( location );
  }

  private File getTxFile()
  {
    if ( !USE_PERSISTENCE || m_config.getURL() == null || !"file".equals( m_config.getURL().getProtocol() ) )
      return null;
    return new File( new File( m_config.getURL().getFile() ).getParentFile(), "jms.state" );
  }

  /**
   * The configured queues and topics.
   */
  private List destinations()
  {
    List ret = new ArrayList( m_config.getQueueMappings().values() );
    ret.addAll( m_config.getTopicMappings().values() );
    return ret;
  }

  private boolean hasPersistenceFiles()
  {
    for ( Iterator iter = destinations().iterator(); iter.hasNext(); )
    {
      if ( ( (DorbevelDestination) iter.next() ).getPersistenceFile() != null )
        return true;
    }
    return false;
  }

  private void createDestinations()
    throws Throwable
  {
    addDestination( new DorbevelQueue( EXCEPTION_QUEUE, EXCEPTION_QUEUE, null ) );

    Map files = new HashMap();
    List unused = new ArrayList();
    for ( Iterator iter = destinations().iterator(); iter.hasNext(); )
    {
      DorbevelDestination d = (DorbevelDestination) iter.next();
      String file = d.getPersistenceFile();
      if ( file != null )
      {
        if ( files.containsKey( file ) )
          JMSUtils.toInstantiationException( ErrorCodes.getMessage( ErrorCodes.PERSISTENCE_REUSE, this, file, files.get( file ) ) );
        files.put( file, d );
        if ( !USE_PERSISTENCE )
          unused.add( d.getName() );
        else
          new File( file ).getParentFile().mkdirs();
      }
      addDestination( d );
    }
    if ( unused.size() > 0 )
      JMSUtils.warn( ErrorCodes.getMessage( ErrorCodes.PERSISTENCE_DISABLED, this, unused ) );
  }

  private void addDestination( DorbevelDestination d )
    throws Throwable
  {
    for ( Iterator iter = d.getLocations().iterator(); iter.hasNext(); )
      addLocation( (String) iter.next(), d );
    ServerDestination sdest = ServerDestination.createDestination( m_txMap, d );
    m_provider.getDestinationMap().put( d.getName(), sdest );
    // durable subscriptions read back from a persistence file, closed until their clients return
    ConsumerInfo.loadConsumers( sdest.listDurableConsumers() );
  }

  private void createFactories()
    throws Throwable
  {
    createFactories( m_config.getConnectionFactories(), 2 );
    createFactories( m_config.getQueueConnectionFactories(), 0 );
    createFactories( m_config.getTopicConnectionFactories(), 1 );
  }

  private void createFactories( List configs, int domain )
    throws Throwable
  {
    for ( Iterator iter = configs.iterator(); iter.hasNext(); )
    {
      ConnectionFactoryConfig c = (ConnectionFactoryConfig) iter.next();
      InetAddress host = c.getHost() == null ? JMSUtils.normalize( m_config.getAddress() ) : InetAddress.getByName( c.getHost() );
      int port = c.getPort() > 0 ? c.getPort() : m_config.getPort();
      Object factory;
      switch ( domain )
      {
        case 0:
          factory = c.isXA() ? new DorbevelXAQueueConnectionFactory( host, port, c.getUsername(), c.getPassword(), c.getClientID() ) : new DorbevelQueueConnectionFactory( host, port, c.getUsername(), c.getPassword(), c.getClientID() );
          break;
        case 1:
          factory = c.isXA() ? new DorbevelXATopicConnectionFactory( host, port, c.getUsername(), c.getPassword(), c.getClientID() ) : new DorbevelTopicConnectionFactory( host, port, c.getUsername(), c.getPassword(), c.getClientID() );
          break;
        default:
          factory = c.isXA() ? new DorbevelXAConnectionFactory( host, port, c.getUsername(), c.getPassword(), c.getClientID() ) : new DorbevelConnectionFactory( host, port, c.getUsername(), c.getPassword(), c.getClientID() );
          break;
      }
      addLocation( c.getLocation(), factory );
    }
  }

  private void addLocation( String location, Object obj )
    throws InstantiationException
  {
    if ( m_locations.containsKey( location ) )
      JMSUtils.toInstantiationException( ErrorCodes.getMessage( ErrorCodes.BIND_CONFLICT, this, location, m_locations.get( location ), obj ) );
    m_locations.put( location, obj );
  }

  private ServerSocket openSocket()
    throws IOException, InstantiationException
  {
    InetAddress addr = m_config.getAddress();
    try
    {
      return new ServerSocket( m_config.getPort(), 50, addr == null || addr.isAnyLocalAddress() ? null : addr );
    }
    catch ( BindException ex )
    {
      JMSUtils.toInstantiationException( ErrorCodes.getMessage( ErrorCodes.PORT_IN_USE, "" + m_config.getPort() ), ex );
      return null;
    }
  }

  private static void daemon( String name, Runnable run )
  {
    Thread thread = new Thread( run, name );
    thread.setDaemon( true );
    thread.start();
  }

  /**
   * Serves each client of the socket on a thread of its own, until the server stops.
   */
  private void accept()
  {
    while ( m_alive )
    {
      Socket socket;
      try
      {
        socket = m_socket.accept();
      }
      catch ( IOException ex )
      {
        if ( m_alive )
          JMSUtils.warn( "accept", ex );
        continue;
      }

      try
      {
        socket.setTcpNoDelay( true );
        daemon( "JMSRequestHandler", new JMSRequestHandler( this, new SocketNetworkConnection( socket ) ) );
      }
      catch ( IOException ex )
      {
        JMSUtils.warn( "accept", ex );
        try
        {
          socket.close();
        }
        catch ( IOException cex )
        {
          JMSUtils.reallyDoNothing( cex );
        }
      }
    }
  }

  //===========================================================================
  // CLIENTS IN THIS JVM
  //===========================================================================

  /**
   * The broker of the server of this JVM that listens at addr and port, after checking user and
   * password; null when no such server runs here.
   */
  static JMSCommands getJMSServer( InetAddress addr, int port, String user, String pass )
    throws JMSException
  {
    JMSServer server = null;
    synchronized ( s_servers )
    {
      for ( int i = s_servers.size() - 1; i >= 0 && server == null; i-- )
      {
        JMSServer s = (JMSServer) s_servers.get( i );
        if ( s.m_socket.getLocalPort() == port && s.listensAt( addr ) )
          server = s;
      }
    }
    if ( server == null )
      return null;
    server.authenticate( user, pass );
    return server.m_provider;
  }

  /**
   * Checks a user and password against the server of this JVM.
   */
  static JMSServer getJMSServer( String user, String pass )
    throws JMSSecurityException
  {
    JMSServer server;
    synchronized ( s_servers )
    {
      server = s_servers.isEmpty() ? null : (JMSServer) s_servers.get( s_servers.size() - 1 );
    }
    if ( server == null )
      throw new JMSSecurityException( ErrorCodes.getMessage( ErrorCodes.AUTHENTICATION_ERROR, "JMSServer", user, "", "no server" ) );
    server.authenticate( user, pass );
    return server;
  }

  /**
   * A broker a client of this JVM holds must still be the one of a running server.
   */
  static void verifyServer( JMSCommands provider )
    throws JMSException
  {
    synchronized ( s_servers )
    {
      for ( Iterator iter = s_servers.iterator(); iter.hasNext(); )
      {
        if ( ( (JMSServer) iter.next() ).m_provider == provider )
          return;
      }
    }
    throw new javax.jms.IllegalStateException( ErrorCodes.getMessage( ErrorCodes.SERVER_SHUTDOWN, provider, "JMSServer" ) );
  }

  /**
   * Whether the calling thread runs application code of a container.
   */
  static boolean inContainer()
  {
    return ThreadState.getCurrentState().getContextContainer() != null;
  }

  /**
   * Keeps a copy of a message that expired in the exception queue of the running server. The copy
   * does not expire, so the exception queue never expires its own messages.
   */
  static void saveExpired( DorbevelMessage msg, ConsumerInfo cons )
  {
    JMSServer server;
    synchronized ( s_servers )
    {
      server = s_servers.isEmpty() ? null : (JMSServer) s_servers.get( s_servers.size() - 1 );
    }
    ServerDestination equeue = server == null ? null : (ServerDestination) server.m_provider.getDestinationMap().get( EXCEPTION_QUEUE );
    if ( equeue == null )
      return;
    try
    {
      DorbevelMessage copy = msg.cloneMessage();
      copy.setJMSExpiration( 0 );
      if ( cons != null )
        copy.forceObjectProperty( "JMS_OC4J_Consumer", cons.getID() );
      equeue.enq( null, "", false, copy );
    }
    catch ( Throwable ex )
    {
      JMSUtils.warn( "saveExpired(" + msg.getID() + ")", ex );
    }
  }

  private boolean listensAt( InetAddress addr )
  {
    InetAddress mine = m_config.getAddress();
    if ( addr == null || mine == null || mine.isAnyLocalAddress() || mine.equals( addr ) )
      return mine == null || mine.isAnyLocalAddress() ? isLocal( addr ) : true;
    return addr.isLoopbackAddress() && mine.isLoopbackAddress();
  }

  private static boolean isLocal( InetAddress addr )
  {
    try
    {
      return addr == null || addr.isLoopbackAddress() || addr.isAnyLocalAddress() || NetworkInterface.getByInetAddress( addr ) != null || addr.equals( InetAddress.getLocalHost() );
    }
    catch ( IOException ex )
    {
      return false;
    }
  }

  //===========================================================================
  // USERS
  //===========================================================================

  /**
   * Checks the password of a user; no name stands for the anonymous user.
   */
  private void authenticate( String name, String pass )
    throws JMSSecurityException
  {
    if ( m_users == null )
      return;
    if ( JMSUtils.isNull( name ) )
    {
      if ( m_users.getAnonymousUser() == null )
        throw new JMSSecurityException( ErrorCodes.getMessage( ErrorCodes.NO_ANONYMOUS_USER, this, name, "" ) );
      return;
    }
    User user = m_users.getUser( name );
    if ( user == null )
      throw new JMSSecurityException( ErrorCodes.getMessage( ErrorCodes.NO_NAMED_USER, this, name, "" ) );
    if ( !user.authenticate( pass ) )
      throw new JMSSecurityException( ErrorCodes.getMessage( ErrorCodes.AUTHENTICATION_ERROR, this, name, "", m_users ) );
  }

  /**
   * The user of that name, the anonymous user for none; null for a server without users.
   */
  User getUser( String name )
    throws JMSSecurityException
  {
    if ( m_users == null )
      return null;
    User ret = JMSUtils.isNull( name ) ? m_users.getAnonymousUser() : m_users.getUser( name );
    if ( ret == null )
      throw new JMSSecurityException( ErrorCodes.getMessage( ErrorCodes.NO_NAMED_USER, this, name, "" ) );
    return ret;
  }

  /**
   * Administrative operations need a member of the administrators group.
   */
  void checkAdmin( String op, User user )
    throws JMSException
  {
    if ( m_users == null )
      return;
    Group admins = m_users.getGroup( ADMIN_GROUP );
    if ( user == null || admins == null || !user.isMemberOf( admins ) )
      throw new JMSSecurityException( ErrorCodes.getMessage( ErrorCodes.NOT_ADMIN, this, user == null ? null : user.getName(), op ) );
  }

  //===========================================================================
  // TRANSACTIONS
  //===========================================================================

  /**
   * Logs the session's commit as begun, before the destinations commit.
   */
  int preCommitTx( String sessionID )
    throws JMSException
  {
    try
    {
      return m_txMap.commit( sessionID );
    }
    catch ( IOException ex )
    {
      JMSUtils.toJMSException( "preCommitTx(" + sessionID + ")", ex );
      return -1;
    }
  }

  void postCommitTx( String sessionID, int tx )
  {
    try
    {
      m_txMap.done( sessionID, tx );
    }
    catch ( IOException ex )
    {
      JMSUtils.warn( "postCommitTx(" + sessionID + ")", ex );
    }
  }

  void clearTx( String sessionID )
  {
    m_txMap.clear( sessionID );
  }

  //===========================================================================
  // STATE FOR THE REQUEST HANDLERS AND THE ADMINISTRATION
  //===========================================================================

  public JMSProvider getProvider()
  {
    return m_provider;
  }

  public ServerSocket getSocket()
  {
    return m_socket;
  }

  public boolean isAlive()
  {
    return m_alive;
  }

  synchronized int getNextID()
  {
    return ++m_nextID;
  }

  String getDmsName()
  {
    return m_dmsName;
  }

  void addClient( JMSRequestHandler client )
  {
    synchronized ( m_clients )
    {
      m_clients.add( client );
    }
    JMSStats.state( m_dmsName, "requestHandlers", m_clients.size() );
  }

  void removeClient( JMSRequestHandler client )
  {
    synchronized ( m_clients )
    {
      m_clients.remove( client );
    }
    JMSStats.state( m_dmsName, "requestHandlers", m_clients.size() );
  }

  /**
   * The request handlers of the clients connected over the socket.
   */
  public List getClients()
  {
    synchronized ( m_clients )
    {
      return new ArrayList( m_clients );
    }
  }

  //===========================================================================
  // ADMINISTRATION (changes take effect when the server starts again)
  //===========================================================================

  public String list()
    throws RemoteException
  {
    try
    {
      return m_config.list();
    }
    catch ( IOException ex )
    {
      throw new RemoteException( "list", ex );
    }
  }

  public void sync()
    throws RemoteException
  {
    try
    {
      m_config.sync();
    }
    catch ( Exception ex )
    {
      throw new RemoteException( "sync", ex );
    }
  }

  public void server( String host, String port )
    throws RemoteException
  {
    try
    {
      m_config.server( host, port );
    }
    catch ( InstantiationException ex )
    {
      throw new RemoteException( "server", ex );
    }
  }

  public void addFactory( int domain, Map info )
    throws RemoteException
  {
    try
    {
      m_config.addFactory( domain, info );
    }
    catch ( InstantiationException ex )
    {
      throw new RemoteException( "addFactory", ex );
    }
  }

  public void removeFactory( String location )
    throws RemoteException
  {
    try
    {
      m_config.removeFactory( location );
    }
    catch ( InstantiationException ex )
    {
      throw new RemoteException( "removeFactory", ex );
    }
  }

  public void addDestination( boolean isQ, Map info )
    throws RemoteException
  {
    try
    {
      m_config.addDestination( isQ, info );
    }
    catch ( InstantiationException ex )
    {
      throw new RemoteException( "addDestination", ex );
    }
  }

  public void removeDestination( String name )
    throws RemoteException
  {
    try
    {
      m_config.removeDestination( name );
    }
    catch ( InstantiationException ex )
    {
      throw new RemoteException( "removeDestination", ex );
    }
  }

  //===========================================================================
  // STATE
  //===========================================================================

  private final JMSServerConfig m_config;
  private final UserManager m_users;
  private final String m_dmsName;
  private final JMSProvider m_provider;
  private TxMap m_txMap;
  private ServerSocket m_socket;
  private volatile boolean m_alive = false;
  private int m_nextID = 0;
  private final List m_clients = new ArrayList();
  private final Map m_locations = new LinkedHashMap();
}
