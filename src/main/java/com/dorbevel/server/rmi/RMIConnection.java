package com.dorbevel.server.rmi;

import com.dorbevel.io.IOUtils;
import com.dorbevel.naming.DelayedBinding;
import com.dorbevel.net.AddressContainer;
import com.dorbevel.net.NetworkConnection;
import com.dorbevel.net.SocketNetworkConnection;
import com.dorbevel.net.http.HttpTunnelProxyConnection;
import com.dorbevel.security.User;
import com.dorbevel.security.UserManager;
import com.dorbevel.server.Application;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ApplicationServerTransaction;
import com.dorbevel.server.NamespaceAccessController;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.cluster.ServerIdentification;
import com.dorbevel.util.ByteString;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.io.WriteAbortedException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.Socket;
import java.rmi.ConnectException;
import java.rmi.ConnectIOException;
import java.rmi.MarshalException;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnmarshalException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.AuthenticationException;
import javax.naming.Binding;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;
import javax.naming.OperationNotSupportedException;
import javax.servlet.http.HttpSession;
import javax.transaction.NotSupportedException;
import javax.transaction.SystemException;

/**
 * One link of the RMI protocol between two JVMs, over a socket or an HTTP tunnel; the same class is
 * the client end (isClient) and the server end.
 * <p>
 * Each end wraps its streams in an RMIOutputStream and an RMIInputStream. The client opens with the
 * protocol version and LOGIN (application, user name and password as RMIOutputStream.writeType
 * strings, and the cluster flag), or SERVER_LIST (application), which the server answers with the
 * count and the address and port of its servers and then closes. A login is answered with LOGIN_OK,
 * or LOGIN_REFUSED and the NamingException, after which the server closes.
 * <p>
 * Then either end sends messages, each a compressed int code and its call ID:
 * <ul>
 * <li>CALL (1): object id and checksum, method number and signature hash (RMIInterfaceType), the
 * caller's transaction (false, or true, the creator id and the global id), and the arguments as
 * one Object[]; run by an RMICallHandler.</li>
 * <li>transaction commands 2 (commit), 4 (prepare) and 6 (rollback): the success flag, the
 * creator id and the global id; run by a TransactionCommandHandler, which answers with the code
 * plus one, a flag and the exception, if any.</li>
 * <li>CONTEXT_OPERATION (12): the operation (lookup, list, bind, ..., load class), the name and
 * its value or new name.</li>
 * <li>RESPONSE (10), the answer to a CALL or CONTEXT_OPERATION: optionally 51 and the transaction
 * the call ended in, then 5 and the value (written with writeType for the method's return type),
 * 7 and the exception, or 8 when the name is a subcontext.</li>
 * <li>CLOSE (15): the other end closes.</li>
 * </ul>
 * Over an HTTP proxy tunnel each request goes as one POST that carries back its answer, so there
 * the requests of a connection go one at a time.
 */
public class RMIConnection
  implements Runnable, AddressContainer
{
  static final int PROTOCOL_VERSION = 1;
  static final int LOGIN = 1;
  static final int SERVER_LIST = 2;
  static final int LOGIN_OK = 0;
  static final int LOGIN_REFUSED = 1;

  static final int CALL = 1;
  static final int TRANSACTION_COMMIT = 2;
  static final int TRANSACTION_PREPARE = 4;
  static final int TRANSACTION_ROLLBACK = 6;
  static final int RESPONSE = 10;
  static final int CONTEXT_OPERATION = 12;
  static final int CLOSE = 15;

  static final int ALTERED_TRANSACTION = 51;
  static final int RETURN = 5;
  static final int EXCEPTION = 7;
  static final int SUBCONTEXT = 8;

  static final int LOOKUP = 1;
  static final int LIST = 2;
  static final int LIST_BINDINGS = 3;
  static final int BIND = 4;
  static final int REBIND = 5;
  static final int UNBIND = 6;
  static final int RENAME = 7;
  static final int CREATE_SUBCONTEXT = 8;
  static final int DESTROY_SUBCONTEXT = 9;
  static final int LOAD_CLASS = 10;

  /**
   * The result of a lookup whose name is a subcontext at the other end.
   */
  static final Object SUBCONTEXT_RESULT = new Object();

  private static final RemoteInvocationHandlerFactory DEFAULT_FACTORY = new DefaultRemoteInvocationHandlerFactory();

  public RMIServer       server;
  public RMIOutputStream out;
  private RMIInputStream in;
  private NetworkConnection networkConnection;

  /**
   * Set at a client end over the proxy tunnel: each request is one POST there.
   */
  private HttpTunnelProxyConnection proxy;
  private final Object proxyLock = new Object();

  private boolean client;
  private volatile boolean alive;
  private boolean closed;

  /**
   * At the server end, the application the client logged in to and its context.
   */
  public Application application;
  public RMIContext  domain;
  public RMIContext  currentRemoteDomain;

  /**
   * The loader that classes read from the other end are taken from instead of the domain's, while
   * the arguments of a call to an object of that loader are read.
   */
  public ClassLoader overridingLoader;

  public boolean clusterConnection;
  boolean secure;
  HttpSession httpSession;

  /**
   * At the server end, the transactions of the client that no call is running in, and all
   * transactions of the client by global id.
   */
  public Map clientTransactions;
  public Map activeTransactions = new HashMap();

  /**
   * The local objects sent to the other end, by id, and the types they were sent as, by number.
   */
  public Map                usedObjects = new HashMap();
  public RMIInterfaceType[] sentTypes = new RMIInterfaceType[8];
  private int               sentTypeCount;

  private RMIInterfaceType[] receivedTypes = new RMIInterfaceType[8];
  private int                receivedTypeCount;

  /**
   * The number of stand-ins made for objects of the other end.
   */
  public int lockedRemoteObjects;

  private User    user;
  private boolean serializeCalls;
  private final Object callLock = new Object();

  private final Map calls = new HashMap();
  private int       nextCallID;

  /**
   * At a client end, where it connected and as whom, for the extra connections classes are
   * loaded over.
   */
  private InetAddress address;
  private int         port;
  private String      username;
  private String      password;
  private String      tunnelPath;

  private Map                      classLoaders;
  private RMIClientUserTransaction userTransaction;

  RMIConnection( RMIServer server, NetworkConnection networkConnection, boolean client )
  {
    this.server = server;
    this.networkConnection = networkConnection;
    this.client = client;

    if ( networkConnection instanceof HttpTunnelProxyConnection )
      proxy = (HttpTunnelProxyConnection) networkConnection;
    if ( networkConnection instanceof SocketNetworkConnection )
    {
      try
      {
        ( (SocketNetworkConnection) networkConnection ).getSocket().setTcpNoDelay( true );
      }
      catch ( IOException e )
      {
      }
    }
  }

  void setTarget( InetAddress address, int port, String username, String password, String tunnelPath, boolean secure )
  {
    this.address = address;
    this.port = port;
    this.username = username;
    this.password = password;
    this.tunnelPath = tunnelPath;
    this.secure = secure;
  }

  /**
   * Whether this client end connects to that server as that user.
   */
  boolean connects( InetAddress address, int port, String username, String password, String tunnelPath )
  {
    return client && address.equals( this.address ) && port == this.port && equal( username, this.username ) && equal( password, this.password ) && equal( tunnelPath, this.tunnelPath );
  }

  /**
   * The user a client end logged in as.
   */
  String getUsername()
  {
    return username;
  }

  private static boolean equal( Object a, Object b )
  {
    return a == null ? b == null : a.equals( b );
  }

  public boolean isClient()
  {
    return client;
  }

  public boolean isAlive()
  {
    return alive;
  }

  public InetAddress getInetAddress()
  {
    return networkConnection.getInetAddress();
  }

  public String toString()
  {
    return "RMI connection " + ( client ? "to " : "from " ) + networkConnection.getInetAddress().getHostAddress() + ":" + networkConnection.getPort() + " (" + networkConnection.getTypeDescription() + ( secure ? ", secure" : "" ) + ")";
  }

  // ---------------------------------------------------------------- opening

  /**
   * The client end's login to the application of its domain.
   */
  void login()
    throws IOException, NamingException
  {
    out = new RMIOutputStream( new BufferedOutputStream( networkConnection.getOutputStream() ), this );
    IOUtils.writeCompressedInt( out, PROTOCOL_VERSION );
    IOUtils.writeCompressedInt( out, LOGIN );
    out.writeType( String.class, domain.domain );
    out.writeType( String.class, username );
    out.writeType( String.class, password );
    out.writeBoolean( clusterConnection );
    sendHandshake();

    in = new RMIInputStream( networkConnection.getInputStream(), this );
    if ( IOUtils.readCompressedInt( in ) != LOGIN_OK )
    {
      Object refusal = readObject();
      networkConnection.close();

      if ( refusal instanceof NamingException )
        throw (NamingException) refusal;
      throw new AuthenticationException( "Login refused: " + refusal );
    }

    alive = true;
  }

  /**
   * Sends what the client wrote before its input stream is opened; over the proxy tunnel that is a
   * POST, whose answer the input stream then reads.
   */
  private void sendHandshake()
    throws IOException
  {
    out.flush();

    if ( proxy != null )
    {
      RMICall call = new RMICall();
      synchronized ( call )
      {
        proxy.setCurrentCall( call );
        proxy.sendHttpRequest();
        try
        {
          call.wait();
        }
        catch ( InterruptedException e )
        {
          throw new IOException( "Interrupted while connecting" );
        }
      }
      if ( call.exception != null )
        throw call.exception instanceof IOException ? (IOException) call.exception : new IOException( call.exception.toString() );
    }
  }

  /**
   * Asks the RMI server at the host and port for its servers and the other nodes of its cluster,
   * which serve the application too.
   */
  public static ServerIdentification[] getServers( String host, int port, String application )
    throws IOException
  {
    Socket socket = new Socket( host, port );
    RMIConnection connection = new RMIConnection( RMIServer.getInstance(), new SocketNetworkConnection( socket ), true );

    try
    {
      connection.out = new RMIOutputStream( new BufferedOutputStream( socket.getOutputStream() ), connection );
      IOUtils.writeCompressedInt( connection.out, PROTOCOL_VERSION );
      IOUtils.writeCompressedInt( connection.out, SERVER_LIST );
      connection.out.writeType( String.class, application );
      connection.out.flush();

      connection.in = new RMIInputStream( socket.getInputStream(), connection );
      ServerIdentification[] servers = new ServerIdentification[IOUtils.readCompressedInt( connection.in )];

      for ( int i = 0; i < servers.length; i++ )
      {
        String address = connection.readString();
        servers[i] = new ServerIdentification( address, IOUtils.readCompressedInt( connection.in ), 0 );
      }

      return servers;
    }
    finally
    {
      socket.close();
    }
  }

  /**
   * The server end's side of the opening: answers a SERVER_LIST (false), or checks the login
   * against the users of the application (true when it is accepted).
   */
  boolean accept()
    throws IOException, NamingException
  {
    in = new RMIInputStream( networkConnection.getInputStream(), this );
    out = new RMIOutputStream( new BufferedOutputStream( networkConnection.getOutputStream() ), this );

    int version = IOUtils.readCompressedInt( in );
    int operation = IOUtils.readCompressedInt( in );

    if ( version != PROTOCOL_VERSION )
      refuse( new CommunicationException( "Unsupported RMI protocol version " + version ) );

    ApplicationServer applicationServer = server.getApplicationServer();
    if ( applicationServer == null )
      refuse( new CommunicationException( "Not an RMI server" ) );

    if ( operation == SERVER_LIST )
    {
      readString();
      ServerIdentification[] servers = server.getServers();

      IOUtils.writeCompressedInt( out, servers.length );
      for ( int i = 0; i < servers.length; i++ )
      {
        out.writeType( String.class, servers[i].getAddress() );
        IOUtils.writeCompressedInt( out, servers[i].getPort() );
      }
      out.flush();
      networkConnection.close();

      return false;
    }

    if ( operation != LOGIN )
      refuse( new CommunicationException( "Unknown RMI operation " + operation ) );

    String domainName = readString();
    String name = readString();
    String credentials = readString();
    clusterConnection |= in.readBoolean();

    Application found;
    try
    {
      found = domainName == null ? applicationServer.getDefaultApplication() : applicationServer.getApplication( domainName, null );
    }
    catch ( InstantiationException e )
    {
      found = null;
    }
    if ( found == null )
      refuse( new NameNotFoundException( "No application named " + domainName ) );

    UserManager users = found.getUserManager();
    User loggedIn = name == null ? users.getAnonymousUser() : users.getUser( name );
    if ( loggedIn == null || ( name != null && !loggedIn.authenticate( credentials == null ? "" : credentials ) ) )
      refuse( new AuthenticationException( "Invalid username/password for " + found.getName() + " (" + name + ")" ) );

    String key = found == applicationServer.getDefaultApplication() ? null : found.getName();
    RMIContext context = server.getContext( key, null, null, true, false );
    if ( context == null )
      context = server.getContext( key, null, found.getContext(), true, false );

    application = found;
    domain = context;
    currentRemoteDomain = context;
    user = loggedIn;
    serializeCalls = server.getConfig() != null && server.getConfig().getSerializeCalls();

    IOUtils.writeCompressedInt( out, LOGIN_OK );
    out.flush();
    alive = true;

    return true;
  }

  private void refuse( NamingException refusal )
    throws IOException, NamingException
  {
    IOUtils.writeCompressedInt( out, LOGIN_REFUSED );
    out.writeObject( refusal );
    out.flush();
    networkConnection.close();

    throw refusal;
  }

  void startReader()
  {
    Thread reader = new Thread( this, "RMIConnection reader " + networkConnection.getInetAddress().getHostAddress() );
    reader.setDaemon( true );
    reader.start();
  }

  // ---------------------------------------------------------------- reading

  /**
   * Reads and dispatches the messages of the other end until the connection ends.
   */
  public void run()
  {
    try
    {
      while ( alive )
      {
        int code = IOUtils.readCompressedInt( in );

        switch ( code )
        {
        case CALL:
          readCall();
          break;
        case TRANSACTION_COMMIT:
        case TRANSACTION_PREPARE:
        case TRANSACTION_ROLLBACK:
          readTransactionCommand( code );
          break;
        case TRANSACTION_COMMIT + 1:
        case TRANSACTION_PREPARE + 1:
        case TRANSACTION_ROLLBACK + 1:
          readTransactionResponse();
          break;
        case RESPONSE:
          readResponse();
          break;
        case CONTEXT_OPERATION:
          readContextOperation();
          break;
        case CLOSE:
          disconnect( "Closed by the other end", false );
          return;
        default:
          throw new StreamCorruptedException( "Unknown RMI message " + code );
        }
      }
    }
    catch ( EOFException e )
    {
      disconnect( "Closed by the other end", false );
    }
    catch ( IOException e )
    {
      disconnect( "Read error: " + e, alive );
    }
    catch ( RuntimeException e )
    {
      disconnect( "Read error: " + e, true );
    }
  }

  private void readCall()
    throws IOException
  {
    int callID = IOUtils.readCompressedInt( in );
    long id = in.readLong();
    long checksum = in.readLong();
    int methodIndex = IOUtils.readCompressedInt( in );
    int methodHash = in.readInt();
    Throwable error = null;

    ApplicationServerTransaction transaction = null;
    try
    {
      transaction = readCallTransaction();
    }
    catch ( NotSupportedException e )
    {
      error = new RemoteException( "Error joining the caller's transaction: " + e.getMessage(), e );
    }
    catch ( SystemException e )
    {
      error = new RemoteException( "Error joining the caller's transaction: " + e.getMessage(), e );
    }

    BoundObject bound;
    synchronized ( usedObjects )
    {
      bound = (BoundObject) usedObjects.get( new Long( id ) );
    }

    Method method = null;
    if ( bound == null || bound.checksum != checksum )
    {
      if ( error == null )
        error = new NoSuchObjectException( "No object " + id + " on " + this );
    }
    else if ( methodIndex < 0 || methodIndex >= bound.type.methods.length || bound.type.methodHashes[methodIndex] != methodHash )
    {
      if ( error == null )
        error = new UnmarshalException( "Unknown method number " + methodIndex + " of " + bound.object.getClass().getName() + " (the interfaces differ at the two ends)" );
    }
    else
      method = bound.type.methods[methodIndex];

    Object[] args = null;
    overridingLoader = bound == null ? null : bound.object.getClass().getClassLoader();
    try
    {
      args = (Object[]) in.readObject();
    }
    catch ( ClassNotFoundException e )
    {
      if ( error == null )
        error = new UnmarshalException( "Class not found reading the arguments: " + e.getMessage(), e );
    }
    catch ( WriteAbortedException e )
    {
      if ( error == null )
        error = new UnmarshalException( "The caller could not send the arguments: " + e.detail, e );
    }
    finally
    {
      overridingLoader = null;
    }

    if ( error != null )
    {
      writeResult( callID, EXCEPTION, error, null );
      return;
    }

    final RMICallHandler handler = new RMICallHandler( this, method, bound.object, args, callID, user, transaction );

    if ( serializeCalls )
    {
      server.launch( new Runnable()
      {
        public void run()
        {
          synchronized ( callLock )
          {
            handler.run();
          }
        }
      } );
    }
    else
      server.launch( handler );
  }

  /**
   * The transaction a call comes in. At a server end a transaction of the caller that this
   * server does not know yet is made here, with this connection as its master, and is one of the
   * client's transactions no call runs in.
   */
  private ApplicationServerTransaction readCallTransaction()
    throws IOException, NotSupportedException, SystemException
  {
    if ( !in.readBoolean() )
      return null;

    long creatorID = in.readLong();
    byte[] id = readBytes();

    if ( client || server.getApplicationServer() == null )
      return null;

    ByteString key = new ByteString( id );
    synchronized ( this )
    {
      ApplicationServerTransaction transaction = (ApplicationServerTransaction) activeTransactions.get( key );

      if ( transaction == null )
      {
        transaction = server.getApplicationServer().getTransactionManager().getTransaction( creatorID, id, false );

        if ( transaction == null )
        {
          transaction = server.getApplicationServer().getTransactionManager().getTransaction( creatorID, id, true );
          transaction.setMasterConnection( this );
        }

        activeTransactions.put( key, transaction );
        if ( clientTransactions == null )
          clientTransactions = new HashMap();
        clientTransactions.put( transaction, transaction );
      }

      return transaction;
    }
  }

  private void readTransactionCommand( int command )
    throws IOException
  {
    int callID = IOUtils.readCompressedInt( in );
    boolean success = in.readBoolean();
    long creatorID = in.readLong();
    byte[] id = readBytes();

    if ( client || server.getApplicationServer() == null )
    {
      writeTransactionResponse( callID, new RemoteException( "No transactions at " + this ), command + 1 );
      return;
    }

    // a committed or rolled back transaction is no longer one a call may run in
    if ( command != TRANSACTION_PREPARE )
    {
      synchronized ( this )
      {
        Object transaction = activeTransactions.get( new ByteString( id ) );
        if ( transaction != null && clientTransactions != null )
          clientTransactions.remove( transaction );
      }
    }

    server.launch( new TransactionCommandHandler( this, callID, command, success, id, creatorID ) );
  }

  private void readTransactionResponse()
    throws IOException
  {
    int callID = IOUtils.readCompressedInt( in );
    Throwable exception = null;

    if ( in.readBoolean() )
      exception = readException();

    RMICall call = takeCall( callID );
    if ( call != null )
      complete( call, null, exception, true );
  }

  private void readResponse()
    throws IOException
  {
    int callID = IOUtils.readCompressedInt( in );
    RMICall call = takeCall( callID );
    int part = IOUtils.readCompressedInt( in );

    // the transaction the call ended in: the caller keeps the one it has
    if ( part == ALTERED_TRANSACTION )
    {
      if ( in.readBoolean() )
      {
        in.readLong();
        readBytes();
      }
      part = IOUtils.readCompressedInt( in );
    }

    Object result = null;
    Throwable exception = null;

    switch ( part )
    {
    case RETURN:
      try
      {
        result = in.readType( call == null ? Object.class : call.returnType );
      }
      catch ( ClassNotFoundException e )
      {
        exception = new UnmarshalException( "Class not found reading the answer: " + e.getMessage(), e );
      }
      catch ( WriteAbortedException e )
      {
        exception = new MarshalException( "The other end could not send the answer: " + e.detail, e );
      }
      break;
    case EXCEPTION:
      exception = readException();
      break;
    case SUBCONTEXT:
      result = SUBCONTEXT_RESULT;
      break;
    default:
      throw new StreamCorruptedException( "Unknown RMI answer " + part );
    }

    if ( call != null )
      complete( call, result, exception, true );
  }

  private Throwable readException()
    throws IOException
  {
    try
    {
      return (Throwable) in.readObject();
    }
    catch ( ClassNotFoundException e )
    {
      return new UnmarshalException( "Class not found reading an exception: " + e.getMessage(), e );
    }
    catch ( WriteAbortedException e )
    {
      return new MarshalException( "The other end could not send an exception: " + e.detail, e );
    }
  }

  private void readContextOperation()
    throws IOException
  {
    final int callID = IOUtils.readCompressedInt( in );
    final int operation = IOUtils.readCompressedInt( in );
    final String name = readString();
    Object value = null;
    String newName = null;

    if ( operation == BIND || operation == REBIND )
    {
      try
      {
        value = in.readObject();
      }
      catch ( ClassNotFoundException e )
      {
        writeResult( callID, EXCEPTION, new UnmarshalException( "Class not found reading the value of " + name + ": " + e.getMessage(), e ), null );
        return;
      }
      catch ( WriteAbortedException e )
      {
        writeResult( callID, EXCEPTION, new UnmarshalException( "The caller could not send the value of " + name + ": " + e.detail, e ), null );
        return;
      }
    }
    else if ( operation == RENAME )
      newName = readString();

    final Object boundValue = value;
    final String renamed = newName;
    server.launch( new Runnable()
    {
      public void run()
      {
        performContextOperation( callID, operation, name, boundValue, renamed );
      }
    } );
  }

  /**
   * Does a context operation of the other end on this end's domain and answers it. At a server
   * end it runs as the logged-in user in the application.
   */
  private void performContextOperation( int callID, int operation, String name, Object value, String newName )
  {
    ThreadState state = ThreadState.getCurrentState();
    User previousUser = state.user;
    com.dorbevel.server.ContextContainer previousContainer = state.contextContainer;

    if ( !client )
    {
      state.user = user;
      state.contextContainer = application;
    }

    try
    {
      Object result = null;
      int kind = RETURN;

      switch ( operation )
      {
      case LOOKUP:
        checkAccess( false, name );
        result = domain.lookup( name );
        if ( result instanceof Context )
          kind = SUBCONTEXT;
        else if ( result != null && !( result instanceof Serializable ) && !( result instanceof Remote ) )
          throw new NamingException( name + " is bound to a " + result.getClass().getName() + ", which cannot be sent" );
        break;
      case LIST:
      case LIST_BINDINGS:
        checkAccess( false, name );
        result = list( name, operation == LIST_BINDINGS );
        break;
      case BIND:
        checkAccess( true, name );
        domain.bind( name, value );
        break;
      case REBIND:
        checkAccess( true, name );
        domain.rebind( name, value );
        break;
      case UNBIND:
        checkAccess( true, name );
        domain.unbind( name );
        break;
      case RENAME:
        checkAccess( true, name );
        checkAccess( true, newName );
        domain.rename( name, newName );
        break;
      case CREATE_SUBCONTEXT:
        checkAccess( true, name );
        domain.createSubcontext( name );
        break;
      case DESTROY_SUBCONTEXT:
        checkAccess( true, name );
        domain.destroySubcontext( name );
        break;
      case LOAD_CLASS:
        result = getClassBytes( name );
        break;
      default:
        throw new OperationNotSupportedException( "Unknown context operation " + operation );
      }

      writeResult( callID, kind, result, name );
    }
    catch ( Throwable t )
    {
      writeResult( callID, EXCEPTION, t, null );
    }
    finally
    {
      if ( !client )
      {
        state.user = previousUser;
        state.contextContainer = previousContainer;
      }
    }
  }

  /**
   * At a server end, refuses the operation unless the namespace-access rules of the application
   * give the logged-in user read or write access to the name.
   */
  private void checkAccess( boolean write, String name )
    throws NoPermissionException
  {
    if ( client )
      return;

    NamespaceAccessController rules = application.getContext().getNamespaceAccessController();
    String root = name.startsWith( "/" ) ? name : "/" + name;
    if ( !( write ? rules.hasWriteAccess( root, user, this ) : rules.hasReadAccess( root, user, this ) ) )
      throw new NoPermissionException( user.getName() + " has no " + ( write ? "write" : "read" ) + " access to " + root );
  }

  /**
   * The entries of a listing of the domain, as they can be sent: subcontexts and objects that
   * cannot be sent as bindings without object.
   */
  private ArrayList list( String name, boolean bindings )
    throws NamingException
  {
    ArrayList entries = new ArrayList();

    for ( NamingEnumeration e = domain.listLocal( name, bindings ); e.hasMore(); )
    {
      Object entry = e.next();

      if ( entry instanceof Binding )
      {
        Binding binding = (Binding) entry;
        Object object = binding.getObject();

        if ( object instanceof DelayedBinding )
          object = ( (DelayedBinding) object ).getInstance();
        if ( object instanceof Context || !( object instanceof Serializable || object instanceof Remote ) )
          object = null;

        entry = new Binding( binding.getName(), binding.getClassName(), object );
      }

      entries.add( entry );
    }

    return entries;
  }

  /**
   * The class file of the class from the domain's loader, or null.
   */
  private byte[] getClassBytes( String className )
    throws IOException
  {
    InputStream stream = domain.getClassLoader().getResourceAsStream( className.replace( '.', '/' ) + ".class" );
    if ( stream == null )
      return null;

    try
    {
      return IOUtils.getContent( stream );
    }
    finally
    {
      stream.close();
    }
  }

  // ---------------------------------------------------------------- writing answers

  /**
   * Answers a call or context operation: RETURN with the value, EXCEPTION with the exception, or
   * SUBCONTEXT.
   */
  private void writeResult( int callID, int kind, Object value, String name )
  {
    synchronized ( out )
    {
      if ( !alive )
        return;

      try
      {
        IOUtils.writeCompressedInt( out, RESPONSE );
        IOUtils.writeCompressedInt( out, callID );
        IOUtils.writeCompressedInt( out, kind );

        try
        {
          if ( kind == RETURN )
            out.writeMainObject( value, name );
          else if ( kind == EXCEPTION )
            out.writeException( (Throwable) value );
        }
        catch ( ObjectStreamException e )
        {
          // the stream carries the abort; the other end reads it as the error of this call
        }

        out.reset();
        out.flush();
      }
      catch ( IOException e )
      {
        disconnect( "Write error: " + e, true );
      }
    }
  }

  /**
   * Answers a transaction command with its code plus one: a flag, and the exception when it
   * failed.
   */
  public void writeTransactionResponse( int callID, Throwable exception, int code )
  {
    synchronized ( out )
    {
      if ( !alive )
        return;

      try
      {
        IOUtils.writeCompressedInt( out, code );
        IOUtils.writeCompressedInt( out, callID );
        out.writeBoolean( exception != null );

        if ( exception != null )
        {
          try
          {
            out.writeException( exception );
          }
          catch ( ObjectStreamException e )
          {
            // the stream carries the abort; the other end reads it as the error
          }
        }

        out.reset();
        out.flush();
      }
      catch ( IOException e )
      {
        disconnect( "Write error: " + e, true );
      }
    }
  }

  /**
   * Writes the creator id and the global id of the transaction.
   */
  public void writeTransactionID( ApplicationServerTransaction transaction )
    throws IOException
  {
    out.writeLong( transaction.getCreatorID() );
    writeBytes( transaction.getGlobalID() );
  }

  // ---------------------------------------------------------------- requests

  /**
   * Writes a request with the call ID it is given.
   */
  private abstract static class Request
  {
    abstract void write( int callID )
      throws IOException;
  }

  /**
   * Sends the request and waits for its answer, which the reader (or, over the proxy tunnel, the
   * tunnel's error) puts into the call.
   */
  private void send( RMICall call, Request request )
    throws IOException
  {
    if ( !alive )
      throw new ConnectException( this + " is closed" );

    int callID;
    synchronized ( calls )
    {
      callID = nextCallID++;
      calls.put( new Integer( callID ), call );
    }

    try
    {
      if ( proxy != null )
      {
        synchronized ( proxyLock )
        {
          writeRequest( request, callID );
          synchronized ( call )
          {
            proxy.setCurrentCall( call );
            proxy.sendHttpRequest();
            await( call );
          }
        }
      }
      else
      {
        writeRequest( request, callID );
        synchronized ( call )
        {
          await( call );
        }
      }
    }
    finally
    {
      takeCall( callID );
    }

    if ( call.exception != null && !call.remoteException && proxy != null )
    {
      // the tunnel is broken, so no CLOSE is sent over it
      alive = false;
      disconnect( "HTTP tunnel error: " + call.exception, false );
    }
  }

  private void writeRequest( Request request, int callID )
    throws IOException
  {
    synchronized ( out )
    {
      try
      {
        request.write( callID );
      }
      catch ( ObjectStreamException e )
      {
        // an object that cannot be sent ends the request with the abort; the other end answers
        // with the error
      }
      out.reset();
      out.flush();
    }
  }

  private static void await( RMICall call )
  {
    boolean interrupted = false;

    while ( !call.responded )
    {
      try
      {
        call.wait();
      }
      catch ( InterruptedException e )
      {
        interrupted = true;
      }
    }

    if ( interrupted )
      Thread.currentThread().interrupt();
  }

  private RMICall takeCall( int callID )
  {
    synchronized ( calls )
    {
      return (RMICall) calls.remove( new Integer( callID ) );
    }
  }

  private static void complete( RMICall call, Object result, Throwable exception, boolean remote )
  {
    synchronized ( call )
    {
      call.result = result;
      call.exception = exception;
      call.remoteException = remote;
      call.responded = true;
      call.notifyAll();
    }
  }

  /**
   * Calls the method on the object of the other end that the handler stands for, in the
   * transaction of this thread: the server transaction, which then has this connection as a
   * participant, or the client transaction begun through this connection's user transaction. Only
   * calls to a server carry a transaction; a call back to a client does not.
   */
  Object invoke( RemoteInvocationHandler handler, Method method, final Object[] args )
    throws Throwable
  {
    final int methodIndex = handler.type.getMethodIndex( method );
    if ( methodIndex < 0 )
      throw new UnmarshalException( method + " is not a method of the remote object" );
    final int methodHash = handler.type.methodHashes[methodIndex];

    final long id = handler.id;
    final long checksum = handler.checksum;
    final ApplicationServerTransaction serverTransaction = client ? ThreadState.getCurrentState().transaction : null;
    final RMIClientTransaction clientTransaction = serverTransaction == null && userTransaction != null ? userTransaction.getCurrentTransaction() : null;

    if ( serverTransaction != null )
      serverTransaction.addRMIConnection( this );
    else if ( clientTransaction != null )
      clientTransaction.addConnection( this );

    RMICall call = new RMICall();
    call.returnType = method.getReturnType();

    try
    {
      send( call, new Request()
      {
        void write( int callID )
          throws IOException
        {
          IOUtils.writeCompressedInt( out, CALL );
          IOUtils.writeCompressedInt( out, callID );
          out.writeLong( id );
          out.writeLong( checksum );
          IOUtils.writeCompressedInt( out, methodIndex );
          out.writeInt( methodHash );

          if ( serverTransaction != null )
          {
            out.writeBoolean( true );
            writeTransactionID( serverTransaction );
          }
          else if ( clientTransaction != null )
          {
            out.writeBoolean( true );
            out.writeLong( clientTransaction.serverID );
            writeBytes( clientTransaction.id );
          }
          else
            out.writeBoolean( false );

          out.writeObject( args == null ? new Object[0] : args );
        }
      } );
    }
    catch ( IOException e )
    {
      throw new ConnectIOException( "Error sending the call to " + this + ": " + e, e );
    }

    if ( call.exception != null )
    {
      if ( !call.remoteException && call.exception instanceof IOException && !( call.exception instanceof RemoteException ) )
        throw new ConnectIOException( "Error communicating with " + this + ": " + call.exception.getMessage(), (Exception) call.exception );
      throw call.exception;
    }

    return call.result;
  }

  /**
   * Does a context operation on the domain of the other end and returns its result.
   */
  Object contextOperation( RMICall call, final int operation, final String name, final Object value, final String newName )
    throws NamingException
  {
    try
    {
      send( call, new Request()
      {
        void write( int callID )
          throws IOException
        {
          IOUtils.writeCompressedInt( out, CONTEXT_OPERATION );
          IOUtils.writeCompressedInt( out, callID );
          IOUtils.writeCompressedInt( out, operation );
          out.writeType( String.class, name );

          if ( operation == BIND || operation == REBIND )
            out.writeObject( value );
          else if ( operation == RENAME )
            out.writeType( String.class, newName );
        }
      } );
    }
    catch ( IOException e )
    {
      CommunicationException ce = new CommunicationException( "Error communicating with " + this + ": " + e );
      ce.setRootCause( e );
      throw ce;
    }

    Throwable exception = call.exception;
    if ( exception != null )
    {
      if ( exception instanceof NamingException )
        throw (NamingException) exception;
      if ( exception instanceof RuntimeException )
        throw (RuntimeException) exception;

      NamingException ne = call.remoteException ? new NamingException( exception.toString() ) : new CommunicationException( "Error communicating with " + this + ": " + exception );
      ne.setRootCause( exception );
      throw ne;
    }

    return call.result;
  }

  /**
   * Sends a transaction command about the transaction to the other end and waits until it is
   * done there; its failure is thrown.
   */
  void sendTransactionCommand( final int command, final boolean success, final long creatorID, final byte[] id )
    throws Throwable
  {
    RMICall call = new RMICall();

    send( call, new Request()
    {
      void write( int callID )
        throws IOException
      {
        IOUtils.writeCompressedInt( out, command );
        IOUtils.writeCompressedInt( out, callID );
        out.writeBoolean( success );
        out.writeLong( creatorID );
        writeBytes( id );
      }
    } );

    if ( call.exception != null )
      throw call.exception;
  }

  /**
   * Phase one of the commit of a transaction of this server that a call on this connection
   * joined the other end to.
   */
  public void transactionPrepare( ApplicationServerTransaction transaction, boolean success )
    throws Throwable
  {
    sendTransactionCommand( TRANSACTION_PREPARE, success, transaction.getCreatorID(), transaction.getGlobalID() );
  }

  public void transactionCommit( ApplicationServerTransaction transaction, boolean success )
    throws Throwable
  {
    sendTransactionCommand( TRANSACTION_COMMIT, success, transaction.getCreatorID(), transaction.getGlobalID() );
  }

  public void transactionRollback( ApplicationServerTransaction transaction, boolean rollbackLocal )
    throws Throwable
  {
    sendTransactionCommand( TRANSACTION_ROLLBACK, rollbackLocal, transaction.getCreatorID(), transaction.getGlobalID() );
  }

  /**
   * The user transaction of a client of this connection: transactions begun there go with the
   * calls on this connection.
   */
  synchronized RMIClientUserTransaction getUserTransaction()
  {
    if ( userTransaction == null )
      userTransaction = new RMIClientUserTransaction( this );

    return userTransaction;
  }

  // ---------------------------------------------------------------- types

  /**
   * The number of the type the class was sent as, or -1 when it was not sent yet.
   */
  public int getSentTypeID( Class type )
  {
    for ( int i = 0; i < sentTypeCount; i++ )
    {
      if ( sentTypes[i].objectType == type )
        return i;
    }

    return -1;
  }

  /**
   * Makes the type of the class, numbered next.
   */
  public RMIInterfaceType addSentType( Class type )
  {
    if ( sentTypeCount == sentTypes.length )
    {
      RMIInterfaceType[] grown = new RMIInterfaceType[sentTypes.length * 2];
      System.arraycopy( sentTypes, 0, grown, 0, sentTypeCount );
      sentTypes = grown;
    }

    RMIInterfaceType interfaceType = new RMIInterfaceType( type );
    sentTypes[sentTypeCount++] = interfaceType;

    return interfaceType;
  }

  /**
   * Numbers a type the other end sent for the first time, as the other end numbered it, and loads
   * its interfaces (from the other end when the domain's loader lacks them).
   */
  public int addReceivedType( String[] interfaceNames, ObjectInfo info )
    throws ClassNotFoundException, RemoteException
  {
    if ( receivedTypeCount == receivedTypes.length )
    {
      RMIInterfaceType[] grown = new RMIInterfaceType[receivedTypes.length * 2];
      System.arraycopy( receivedTypes, 0, grown, 0, receivedTypeCount );
      receivedTypes = grown;
    }

    // the number is taken even when the interfaces fail to load, as the other end counts it
    int number = receivedTypeCount++;

    if ( interfaceNames == null || interfaceNames.length == 0 )
      throw new RemoteException( "Remote object " + info.id + " has no remote interfaces" );

    ClassLoader loader = in.getClassLoader();
    Class[] interfaces = new Class[interfaceNames.length];

    for ( int i = 0; i < interfaces.length; i++ )
    {
      try
      {
        interfaces[i] = Class.forName( interfaceNames[i], false, loader );
      }
      catch ( ClassNotFoundException e )
      {
        loader = getRMIClassLoader( loader );
        interfaces[i] = Class.forName( interfaceNames[i], false, loader );
      }
    }

    receivedTypes[number] = new RMIInterfaceType( interfaces, loader, DEFAULT_FACTORY );

    return number;
  }

  /**
   * The handler, with its stand-in, for a remote object the other end sent.
   */
  public RemoteInvocationHandler getRemoteInvocationHandler( ObjectInfo info )
    throws ClassNotFoundException
  {
    RMIInterfaceType type = info.type >= 0 && info.type < receivedTypeCount ? receivedTypes[info.type] : null;
    if ( type == null )
      throw new ClassNotFoundException( "The interfaces of remote object " + info.id + " could not be loaded" );

    RemoteInvocationHandler handler = type.factory.getHandler( this, info );
    handler.id = info.id;
    handler.checksum = info.checksum;
    handler.type = type;
    handler.object = Proxy.newProxyInstance( type.loader, type.proxyInterfaces, handler );

    return handler;
  }

  /**
   * A loader that takes the classes the parent lacks from the other end.
   */
  public synchronized RMIClassLoader getRMIClassLoader( ClassLoader parent )
  {
    if ( classLoaders == null )
      classLoaders = new HashMap();

    RMIClassLoader loader = (RMIClassLoader) classLoaders.get( parent );
    if ( loader == null )
    {
      loader = new RMIClassLoader( this, parent );
      classLoaders.put( parent, loader );
    }

    return loader;
  }

  /**
   * The class file of the class from the server. It is fetched over a connection of its own,
   * since this one's reader waits for the class; a server end has none to fetch from.
   */
  byte[] loadClassBytes( String name )
    throws ClassNotFoundException
  {
    if ( !client || domain == null )
      throw new ClassNotFoundException( name );

    RMIConnection extra = null;
    try
    {
      extra = server.openConnection( address, port, username, password, domain, clusterConnection, tunnelPath, secure );
      Object bytes = extra.contextOperation( new RMICall(), LOAD_CLASS, name, null, null );

      if ( !( bytes instanceof byte[] ) )
        throw new ClassNotFoundException( name );

      return (byte[]) bytes;
    }
    catch ( NamingException e )
    {
      throw new ClassNotFoundException( name + ": " + e.getMessage(), e );
    }
    finally
    {
      if ( extra != null )
        extra.disconnect( "Class loaded", false );
    }
  }

  // ---------------------------------------------------------------- closing

  /**
   * Closes the connection: pending requests fail, the transactions of the client that this
   * server end is the master of roll back, and a tunnel's HTTP session ends. Report logs the
   * reason.
   */
  public void disconnect( String reason, boolean report )
  {
    boolean wasAlive;
    synchronized ( this )
    {
      if ( closed )
        return;
      closed = true;
      wasAlive = alive;
      alive = false;
    }

    if ( report || RMIServer.DEBUG )
      server.log( this + " closed: " + reason, null );

    if ( wasAlive && client && proxy != null && !Thread.holdsLock( out ) )
      sendClose();

    try
    {
      networkConnection.close();
    }
    catch ( IOException e )
    {
    }
    if ( in != null )
    {
      try
      {
        in.close();
      }
      catch ( IOException e )
      {
      }
    }

    server.removeConnection( this );
    if ( domain != null )
      domain.removeConnection( this );

    List pending;
    synchronized ( calls )
    {
      pending = new ArrayList( calls.values() );
      calls.clear();
    }
    for ( Iterator i = pending.iterator(); i.hasNext(); )
      complete( (RMICall) i.next(), null, new ConnectException( this + " closed: " + reason ), false );

    List transactions;
    synchronized ( this )
    {
      transactions = new ArrayList( activeTransactions.values() );
      activeTransactions.clear();
      clientTransactions = null;
    }
    for ( Iterator i = transactions.iterator(); i.hasNext(); )
    {
      ApplicationServerTransaction transaction = (ApplicationServerTransaction) i.next();

      if ( transaction.getMasterConnection() == this )
      {
        try
        {
          transaction.rollback( true, "The RMI connection of its client closed: " + reason );
        }
        catch ( Throwable t )
        {
        }
      }
    }

    synchronized ( usedObjects )
    {
      usedObjects.clear();
    }

    if ( httpSession != null )
    {
      try
      {
        httpSession.invalidate();
      }
      catch ( IllegalStateException e )
      {
      }
    }
  }

  /**
   * Tells the server end of a proxy tunnel, which sees no end of stream, that the client closes.
   */
  private void sendClose()
  {
    RMICall call = new RMICall();

    try
    {
      synchronized ( proxyLock )
      {
        synchronized ( out )
        {
          IOUtils.writeCompressedInt( out, CLOSE );
          out.flush();
        }
        synchronized ( call )
        {
          proxy.setCurrentCall( call );
          proxy.sendHttpRequest();
          call.wait( 5000 );
        }
      }
    }
    catch ( IOException e )
    {
    }
    catch ( InterruptedException e )
    {
      Thread.currentThread().interrupt();
    }
  }

  // ---------------------------------------------------------------- helpers

  private String readString()
    throws IOException
  {
    try
    {
      return (String) in.readType( String.class );
    }
    catch ( ClassNotFoundException e )
    {
      throw new StreamCorruptedException( e.toString() );
    }
  }

  private Object readObject()
    throws IOException
  {
    try
    {
      return in.readObject();
    }
    catch ( ClassNotFoundException e )
    {
      return e;
    }
  }

  private void writeBytes( byte[] bytes )
    throws IOException
  {
    IOUtils.writeCompressedInt( out, bytes.length );
    out.write( bytes );
  }

  private byte[] readBytes()
    throws IOException
  {
    byte[] bytes = new byte[IOUtils.readCompressedInt( in )];
    IOUtils.readFully( in, bytes, 0, bytes.length );

    return bytes;
  }
}
