package com.dorbevel.server.rmi;

import com.dorbevel.naming.DelayedBinding;
import com.dorbevel.naming.FlatNameParser;
import com.dorbevel.naming.MapNamingEnumeration;
import com.dorbevel.naming.SubContext;
import com.dorbevel.server.ApplicationContext;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.NotSerializableException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.Binding;
import javax.naming.CommunicationException;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.ContextNotEmptyException;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NotContextException;

import oracle.appserver.naming.BindingsEnumeration;

/**
 * The naming context of an application (its domain) on the RMI side: the names it binds for
 * remote use, with slash-separated paths as subcontexts. In a server it holds the bindings, which
 * the cluster replicates; in a client it forwards to the server over its connections. A context
 * with connections still answers from its own bindings first (the local server's), unless
 * setNoRMIContextCache says the server is a remote one.
 */
public class RMIContext
  implements Context
{
  public String    domain;
  public RMIServer server;
  public ClassLoader classLoader;
  public Map       environment;

  private ApplicationContext applicationContext;
  private boolean dedicated;

  private final Map bindings = new HashMap();

  /**
   * Bindings replicated from the cluster whose classes were not at hand: read on lookup.
   */
  private final Map serializedBindings = new HashMap();

  /**
   * The cluster transfer mask of each binding: a node joining the cluster gets those that allow
   * TRANSFER_SERIALIZABLE.
   */
  private final Map masks = new HashMap();

  private final List connections = new ArrayList();
  private boolean remote;
  private boolean noRMIContextCache;

  /**
   * The context of the application (null for the default one), registered with the server. A
   * dedicated context closes its connections when it is closed.
   */
  public RMIContext( RMIServer server, String domain, ApplicationContext applicationContext, boolean dedicated )
  {
    this.server = server;
    this.domain = domain;
    this.applicationContext = applicationContext;
    this.dedicated = dedicated;

    server.addContext( this );
  }

  public void setApplicationContext( ApplicationContext applicationContext )
  {
    this.applicationContext = applicationContext;
  }

  public void setNoRMIContextCache( boolean noRMIContextCache )
  {
    this.noRMIContextCache = noRMIContextCache;
  }

  public void setClassLoader( ClassLoader classLoader )
  {
    this.classLoader = classLoader;
  }

  /**
   * The loader of the classes of objects received for this context: the one set, else the
   * application's, else this thread's.
   */
  public ClassLoader getClassLoader()
  {
    if ( classLoader != null )
      return classLoader;
    if ( applicationContext != null )
      return applicationContext.getApplication().getLibraryClassLoader();

    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    return loader != null ? loader : RMIContext.class.getClassLoader();
  }

  void addConnection( RMIConnection connection )
  {
    synchronized ( connections )
    {
      if ( !connections.contains( connection ) )
        connections.add( connection );
      remote = true;
    }
  }

  void removeConnection( RMIConnection connection )
  {
    synchronized ( connections )
    {
      connections.remove( connection );
    }
  }

  /**
   * An open connection to the server, preferring one logged in as the principal of the
   * environment.
   */
  private RMIConnection getConnection()
    throws NamingException
  {
    Object principal = environment == null ? null : environment.get( Context.SECURITY_PRINCIPAL );
    RMIConnection found = null;

    synchronized ( connections )
    {
      for ( Iterator i = connections.iterator(); i.hasNext(); )
      {
        RMIConnection connection = (RMIConnection) i.next();

        if ( !connection.isAlive() )
          continue;
        if ( found == null )
          found = connection;
        if ( principal != null && principal.equals( connection.getUsername() ) )
          return connection;
      }
    }

    if ( found == null )
      throw new CommunicationException( "No open connection to the server of " + this );

    return found;
  }

  /**
   * Whether operations go to the server: the context has connections, and no own binding
   * answers them when the server is a remote one.
   */
  private boolean isRemote()
  {
    return remote && noRMIContextCache;
  }

  private Object remote( int operation, String name, Object value, String newName )
    throws NamingException
  {
    return getConnection().contextOperation( new RMICall(), operation, name, value, newName );
  }

  // ---------------------------------------------------------------- lookup

  public Object lookup( String name )
    throws NamingException
  {
    if ( name.length() == 0 )
      return this;

    if ( remote && name.equals( "java:comp/UserTransaction" ) )
      return getConnection().getUserTransaction();

    if ( !isRemote() )
    {
      Object object = lookupLocal( name );
      if ( object != null )
        return object;
    }

    if ( remote )
    {
      Object object = remote( RMIConnection.LOOKUP, name, null, null );
      return object == RMIConnection.SUBCONTEXT_RESULT ? new SubContext( this, name ) : object;
    }

    if ( hasChildren( name ) )
      return new SubContext( this, name );

    if ( applicationContext != null && applicationContext.getApplication().getParent() != null )
      return applicationContext.getApplication().getParent().getContext().lookup( name );

    throw new NameNotFoundException( name + " not found" );
  }

  /**
   * The object bound to the name here, made from its delayed binding or replicated form when it
   * is looked up first; null when none is.
   */
  private Object lookupLocal( String name )
    throws NamingException
  {
    Object object;
    byte[] serialized;

    synchronized ( bindings )
    {
      object = bindings.get( name );
      // taken out while it is read, so that reading it (a home handle looks its name up) does not read it again
      serialized = object == null ? (byte[]) serializedBindings.remove( name ) : null;
    }

    if ( serialized != null )
    {
      try
      {
        object = ClusteredRMIService.decompressObject( serialized, getClassLoader() );
      }
      catch ( Exception e )
      {
        synchronized ( bindings )
        {
          if ( !bindings.containsKey( name ) && !serializedBindings.containsKey( name ) )
            serializedBindings.put( name, serialized );
        }
        NamingException ne = new NamingException( "Error reading the replicated value of " + name + ": " + e );
        ne.setRootCause( e );
        throw ne;
      }

      synchronized ( bindings )
      {
        bindings.put( name, object );
      }
    }

    if ( object instanceof DelayedBinding )
    {
      Object instance = ( (DelayedBinding) object ).getInstance();

      synchronized ( bindings )
      {
        if ( bindings.get( name ) == object )
          bindings.put( name, instance );
      }
      object = instance;
    }

    return object;
  }

  private boolean hasChildren( String name )
  {
    String prefix = name + "/";

    synchronized ( bindings )
    {
      for ( Iterator i = bindings.keySet().iterator(); i.hasNext(); )
      {
        if ( ( (String) i.next() ).startsWith( prefix ) )
          return true;
      }
      for ( Iterator i = serializedBindings.keySet().iterator(); i.hasNext(); )
      {
        if ( ( (String) i.next() ).startsWith( prefix ) )
          return true;
      }
    }

    return false;
  }

  public Object lookup( Name name )
    throws NamingException
  {
    return lookup( name.toString() );
  }

  public Object lookupLink( String name )
    throws NamingException
  {
    return lookup( name );
  }

  public Object lookupLink( Name name )
    throws NamingException
  {
    return lookup( name.toString() );
  }

  // ---------------------------------------------------------------- binding

  public void bind( String name, Object object )
    throws NamingException
  {
    bind( name, object, ClusteredRMIService.TRANSFER_SERIALIZABLE | ClusteredRMIService.TRANSFER_REMOTEOBJECT );
  }

  /**
   * Binds the name here (at the server when the context is a remote one's) and, in a cluster,
   * replicates the binding as the mask allows.
   */
  public void bind( String name, Object object, int mask )
    throws NamingException
  {
    if ( isRemote() )
    {
      remote( RMIConnection.BIND, name, object, null );
      return;
    }

    if ( name.length() == 0 )
      throw new InvalidNameException( "Cannot bind the empty name" );

    synchronized ( bindings )
    {
      if ( bindings.containsKey( name ) || serializedBindings.containsKey( name ) )
        throw new NameAlreadyBoundException( name + " is already bound" );
      bindings.put( name, object );
      masks.put( name, Integer.valueOf( mask ) );
    }

    replicate( name, object, mask );
  }

  public void bind( Name name, Object object )
    throws NamingException
  {
    bind( name.toString(), object );
  }

  public void rebind( String name, Object object )
    throws NamingException
  {
    rebind( name, object, ClusteredRMIService.TRANSFER_SERIALIZABLE | ClusteredRMIService.TRANSFER_REMOTEOBJECT );
  }

  public void rebind( String name, Object object, int mask )
    throws NamingException
  {
    if ( isRemote() )
    {
      remote( RMIConnection.REBIND, name, object, null );
      return;
    }

    if ( name.length() == 0 )
      throw new InvalidNameException( "Cannot bind the empty name" );

    synchronized ( bindings )
    {
      serializedBindings.remove( name );
      bindings.put( name, object );
      masks.put( name, Integer.valueOf( mask ) );
    }

    replicate( name, object, mask );
  }

  public void rebind( Name name, Object object )
    throws NamingException
  {
    rebind( name.toString(), object );
  }

  /**
   * Removes the binding here, and from the cluster.
   */
  public void unbind( String name )
    throws NamingException
  {
    if ( isRemote() )
    {
      remote( RMIConnection.UNBIND, name, null, null );
      return;
    }

    if ( name.length() == 0 )
      throw new InvalidNameException( "Cannot unbind the empty name" );

    removeBinding( name );
    replicate( name, null, ClusteredRMIService.TRANSFER_SERIALIZABLE );
  }

  public void unbind( Name name )
    throws NamingException
  {
    unbind( name.toString() );
  }

  /**
   * Removes the binding here only (a replicated removal, or an application's own cleanup).
   */
  public void removeBinding( String name )
  {
    synchronized ( bindings )
    {
      bindings.remove( name );
      serializedBindings.remove( name );
      masks.remove( name );
    }
  }

  /**
   * Stores a binding replicated from another node in its serialized form, readable at once when
   * its classes are at hand and else on its first lookup.
   */
  public void putBinding( String name, byte[] serialized, int mask )
  {
    Object object = null;
    try
    {
      object = ClusteredRMIService.decompressObject( serialized, getClassLoader() );
    }
    catch ( Exception e )
    {
      // kept serialized until it is looked up
    }

    synchronized ( bindings )
    {
      masks.put( name, Integer.valueOf( mask ) );
      if ( object != null )
      {
        serializedBindings.remove( name );
        bindings.put( name, object );
      }
      else
      {
        bindings.remove( name );
        serializedBindings.put( name, serialized );
      }
    }
  }

  private void replicate( String name, Object object, int mask )
    throws NamingException
  {
    if ( server.clusterService == null )
      return;

    try
    {
      server.clusterService.sendContextValueUpdate( this, name, object, mask );
    }
    catch ( NotSerializableException e )
    {
      // a local object (as in writeEntries): not replicated
    }
    catch ( IOException e )
    {
      server.log( "Error replicating " + name + " of " + this + " to the cluster", e );
    }
  }

  /**
   * Reads the entries ClusteredRMIService sends of a context (see writeEntries).
   */
  public void readEntries( DataInputStream in )
    throws IOException
  {
    while ( in.readBoolean() )
    {
      String name = in.readUTF();
      int mask = in.readInt();
      int length = in.readInt();

      if ( length < 0 )
        removeBinding( name );
      else
      {
        byte[] serialized = new byte[length];
        in.readFully( serialized );
        putBinding( name, serialized, mask );
      }
    }
  }

  /**
   * Writes the bindings that can be serialized and whose mask allows TRANSFER_SERIALIZABLE, each
   * as true, the name and RMIServer.writeEntry; false ends them.
   */
  void writeEntries( DataOutputStream out )
    throws IOException
  {
    Map values;
    Map serialized;
    Map masks;
    synchronized ( bindings )
    {
      values = new HashMap( bindings );
      serialized = new HashMap( serializedBindings );
      masks = new HashMap( this.masks );
    }

    for ( Iterator i = masks.entrySet().iterator(); i.hasNext(); )
    {
      Map.Entry entry = (Map.Entry) i.next();
      if ( ( ( (Integer) entry.getValue() ).intValue() & ClusteredRMIService.TRANSFER_SERIALIZABLE ) == 0 )
      {
        values.remove( entry.getKey() );
        serialized.remove( entry.getKey() );
      }
    }

    for ( Iterator i = values.entrySet().iterator(); i.hasNext(); )
    {
      Map.Entry entry = (Map.Entry) i.next();
      byte[] bytes;

      try
      {
        bytes = ClusteredRMIService.compressObject( entry.getValue() );
      }
      catch ( Exception e )
      {
        // not serializable (a subcontext, a local object): not replicated
        continue;
      }
      serialized.put( entry.getKey(), bytes );
    }

    for ( Iterator i = serialized.entrySet().iterator(); i.hasNext(); )
    {
      Map.Entry entry = (Map.Entry) i.next();
      byte[] bytes = (byte[]) entry.getValue();
      Integer mask = (Integer) masks.get( entry.getKey() );

      out.writeBoolean( true );
      out.writeUTF( (String) entry.getKey() );
      out.writeInt( mask != null ? mask.intValue() : ClusteredRMIService.TRANSFER_SERIALIZABLE | ClusteredRMIService.TRANSFER_REMOTEOBJECT );
      out.writeInt( bytes.length );
      out.write( bytes );
    }

    out.writeBoolean( false );
  }

  public void rename( String oldName, String newName )
    throws NamingException
  {
    if ( isRemote() )
    {
      remote( RMIConnection.RENAME, oldName, null, newName );
      return;
    }

    if ( oldName.length() == 0 || newName.length() == 0 )
      throw new InvalidNameException( "Cannot rename the empty name" );

    Object object = lookupLocal( oldName );
    if ( object == null )
      throw new NameNotFoundException( oldName + " not found" );

    Integer mask;
    synchronized ( bindings )
    {
      mask = (Integer) masks.get( oldName );
    }
    bind( newName, object, mask != null ? mask.intValue() : ClusteredRMIService.TRANSFER_SERIALIZABLE | ClusteredRMIService.TRANSFER_REMOTEOBJECT );
    unbind( oldName );
  }

  public void rename( Name oldName, Name newName )
    throws NamingException
  {
    rename( oldName.toString(), newName.toString() );
  }

  // ---------------------------------------------------------------- listing

  /**
   * The names (or bindings) directly below the name among this context's own bindings.
   */
  public NamingEnumeration listLocal( String name, boolean bindings )
  {
    return bindings ? BindingsEnumeration.listBindings( this, name, this.bindings ) : BindingsEnumeration.list( name, this.bindings );
  }

  public NamingEnumeration list( String name )
    throws NamingException
  {
    return isRemote() ? listRemote( name, false ) : listLocal( name, false );
  }

  public NamingEnumeration list( Name name )
    throws NamingException
  {
    return list( name.toString() );
  }

  public NamingEnumeration listBindings( String name )
    throws NamingException
  {
    return isRemote() ? listRemote( name, true ) : listLocal( name, true );
  }

  public NamingEnumeration listBindings( Name name )
    throws NamingException
  {
    return listBindings( name.toString() );
  }

  /**
   * The listing of the server; its subcontexts become subcontexts of this context.
   */
  private NamingEnumeration listRemote( String name, boolean bindings )
    throws NamingException
  {
    List entries = (List) getConnection().contextOperation( new ListContextRMICall(), bindings ? RMIConnection.LIST_BINDINGS : RMIConnection.LIST, name, null, null );
    Map results = new HashMap();

    for ( Iterator i = entries.iterator(); i.hasNext(); )
    {
      NameClassPair pair = (NameClassPair) i.next();

      if ( !bindings )
        results.put( pair.getName(), pair.getClassName() );
      else
      {
        Object object = ( (Binding) pair ).getObject();

        if ( object == null && "javax.naming.Context".equals( pair.getClassName() ) )
          object = new SubContext( this, name.length() == 0 ? pair.getName() : name + "/" + pair.getName() );

        results.put( pair.getName(), new Object[] { pair.getClassName(), object } );
      }
    }

    return new MapNamingEnumeration( results, bindings );
  }

  // ---------------------------------------------------------------- subcontexts

  public Context createSubcontext( String name )
    throws NamingException
  {
    if ( isRemote() )
      remote( RMIConnection.CREATE_SUBCONTEXT, name, null, null );
    else
    {
      synchronized ( bindings )
      {
        if ( bindings.containsKey( name ) || serializedBindings.containsKey( name ) )
          throw new NameAlreadyBoundException( name + " is already bound" );
        bindings.put( name, new SubContext( this, name ) );
      }
    }

    return new SubContext( this, name );
  }

  public Context createSubcontext( Name name )
    throws NamingException
  {
    return createSubcontext( name.toString() );
  }

  public void destroySubcontext( String name )
    throws NamingException
  {
    if ( isRemote() )
    {
      remote( RMIConnection.DESTROY_SUBCONTEXT, name, null, null );
      return;
    }

    synchronized ( bindings )
    {
      Object object = bindings.get( name );

      if ( object != null && !( object instanceof Context ) )
        throw new NotContextException( name + " is not a context" );
      if ( hasChildren( name ) )
        throw new ContextNotEmptyException( name + " is not empty" );

      bindings.remove( name );
    }
  }

  public void destroySubcontext( Name name )
    throws NamingException
  {
    destroySubcontext( name.toString() );
  }

  // ---------------------------------------------------------------- names and environment

  public NameParser getNameParser( String name )
  {
    return FlatNameParser.getInstance();
  }

  public NameParser getNameParser( Name name )
  {
    return FlatNameParser.getInstance();
  }

  public String composeName( String name, String prefix )
    throws NamingException
  {
    return composeName( new CompositeName( name ), new CompositeName( prefix ) ).toString();
  }

  public Name composeName( Name name, Name prefix )
    throws NamingException
  {
    Name result = (Name) prefix.clone();
    result.addAll( name );
    return result;
  }

  public Object addToEnvironment( String propName, Object propVal )
  {
    if ( environment == null )
      environment = new HashMap();

    return environment.put( propName, propVal );
  }

  public Object removeFromEnvironment( String propName )
  {
    return environment == null ? null : environment.remove( propName );
  }

  public Hashtable getEnvironment()
  {
    return environment == null ? new Hashtable() : new Hashtable( environment );
  }

  public String getNameInNamespace()
  {
    return domain == null ? "" : domain;
  }

  /**
   * A dedicated context closes its connections; the others stay open for the other contexts of
   * this JVM.
   */
  public void close()
  {
    if ( !dedicated )
      return;

    List open;
    synchronized ( connections )
    {
      open = new ArrayList( connections );
    }
    for ( Iterator i = open.iterator(); i.hasNext(); )
      ( (RMIConnection) i.next() ).disconnect( "Context closed", false );
  }

  public String toString()
  {
    return "RMI context " + ( domain == null ? "(default)" : domain );
  }
}
