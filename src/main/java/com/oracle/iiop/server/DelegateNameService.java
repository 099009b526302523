package com.oracle.iiop.server;

import com.dorbevel.server.Application;
import com.dorbevel.server.ApplicationServer;
import com.sun.corba.ee.impl.naming.cosnaming.InterOperableNamingImpl;

import java.nio.charset.Charset;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.naming.Binding;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NotContextException;

import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.UserException;
import org.omg.CosNaming.BindingIteratorHelper;
import org.omg.CosNaming.BindingIteratorHolder;
import org.omg.CosNaming.BindingIteratorPOA;
import org.omg.CosNaming.BindingHolder;
import org.omg.CosNaming.BindingListHolder;
import org.omg.CosNaming.BindingType;
import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NamingContext;
import org.omg.CosNaming.NamingContextExtHelper;
import org.omg.CosNaming.NamingContextExtPOA;
import org.omg.CosNaming.NamingContextExtPackage.InvalidAddress;
import org.omg.CosNaming.NamingContextPackage.CannotProceed;
import org.omg.CosNaming.NamingContextPackage.InvalidName;
import org.omg.CosNaming.NamingContextPackage.NotFound;
import org.omg.CosNaming.NamingContextPackage.NotFoundReason;
import org.omg.PortableServer.POA;

/**
 * The server's name service: it shows the naming contexts of the server's applications, read
 * only. The root context holds one context per application, under the application's name; below
 * it are the names of the application's context. A JNDI context found there is a naming context
 * again; a remote object (an EJB home) is served over IIOP by POAProtocolMgr; a CORBA object is
 * given as it is.
 * One servant serves every context (the default servant of their POA): a context's object id is
 * its name from the root.
 */
public class DelegateNameService
  extends NamingContextExtPOA
{
  static final byte[] ROOT = new byte[0];

  private static ApplicationServer server;
  private static final InterOperableNamingImpl names = new InterOperableNamingImpl();
  private static final Charset UTF_8 = Charset.forName( "UTF-8" );

  private POA poa;

  DelegateNameService( POA poa )
  {
    this.poa = poa;
  }

  public static void setAppServer( ApplicationServer appServer )
  {
    server = appServer;
  }

  public org.omg.CORBA.Object resolve( NameComponent[] name )
    throws NotFound, CannotProceed, InvalidName
  {
    if ( name.length == 0 )
      throw new InvalidName();

    NameComponent[] path = path( name );
    Object object = lookup( path, name );

    if ( object instanceof Context )
      return reference( path );
    if ( object instanceof org.omg.CORBA.Object )
      return (org.omg.CORBA.Object) object;
    if ( object instanceof Remote )
    {
      try
      {
        return POAProtocolMgr.getManager().getStub( (Remote) object, object.getClass().getClassLoader() );
      }
      catch ( RemoteException e )
      {
        throw new INTERNAL( e.getMessage() );
      }
    }
    throw new NotFound( NotFoundReason.not_object, new NameComponent[0] );
  }

  public org.omg.CORBA.Object resolve_str( String name )
    throws NotFound, CannotProceed, InvalidName
  {
    return resolve( to_name( name ) );
  }

  /**
   * All bindings of this context: how_many in bl, the rest through bi.
   */
  public void list( int how_many, BindingListHolder bl, BindingIteratorHolder bi )
  {
    List bindings = new ArrayList();
    NameComponent[] path = path( new NameComponent[0] );

    try
    {
      if ( path.length == 0 )
      {
        for ( Iterator i = server.getApplicationNames().iterator(); i.hasNext(); )
          bindings.add( binding( (String) i.next(), BindingType.ncontext ) );
      }
      else
      {
        Context context = (Context) lookup( path, path );
        for ( NamingEnumeration e = context.listBindings( "" ); e.hasMore(); )
        {
          Binding b = (Binding) e.next();
          bindings.add( binding( b.getName(), b.getObject() instanceof Context ? BindingType.ncontext : BindingType.nobject ) );
        }
      }
    }
    catch ( UserException e )
    {
      throw new INTERNAL( "Cannot list " + names.convertToString( path ) + ": " + e );
    }
    catch ( NamingException e )
    {
      throw new INTERNAL( "Cannot list " + names.convertToString( path ) + ": " + e.getMessage() );
    }

    int first = Math.min( Math.max( how_many, 0 ), bindings.size() );
    bl.value = (org.omg.CosNaming.Binding[]) bindings.subList( 0, first ).toArray( new org.omg.CosNaming.Binding[first] );
    try
    {
      POA rootPOA = poa.the_parent();
      bi.value = BindingIteratorHelper.narrow( rootPOA.id_to_reference( rootPOA.activate_object( new Bindings( bindings.subList( first, bindings.size() ) ) ) ) );
    }
    catch ( UserException e )
    {
      throw new INTERNAL( "Cannot list " + names.convertToString( path ) + ": " + e );
    }
  }

  public String to_string( NameComponent[] name )
    throws InvalidName
  {
    return names.convertToString( name );
  }

  public NameComponent[] to_name( String name )
    throws InvalidName
  {
    return names.convertToNameComponent( name );
  }

  public String to_url( String address, String name )
    throws InvalidAddress, InvalidName
  {
    return names.createURLBasedAddress( address, name );
  }

  public void bind( NameComponent[] name, org.omg.CORBA.Object object )
  {
    throw readOnly();
  }

  public void bind_context( NameComponent[] name, NamingContext context )
  {
    throw readOnly();
  }

  public void rebind( NameComponent[] name, org.omg.CORBA.Object object )
  {
    throw readOnly();
  }

  public void rebind_context( NameComponent[] name, NamingContext context )
  {
    throw readOnly();
  }

  public void unbind( NameComponent[] name )
  {
    throw readOnly();
  }

  public NamingContext new_context()
  {
    throw readOnly();
  }

  public NamingContext bind_new_context( NameComponent[] name )
  {
    throw readOnly();
  }

  public void destroy()
  {
    throw readOnly();
  }

  private static NO_IMPLEMENT readOnly()
  {
    return new NO_IMPLEMENT( "The name service shows the naming contexts of the server's applications; it cannot change them" );
  }

  /**
   * The name from the root: the name of the context this call is made on, then the name given.
   */
  private NameComponent[] path( NameComponent[] name )
  {
    String[] parts = new String( _object_id(), UTF_8 ).split( "\0", -1 );
    int length = parts.length / 2;
    NameComponent[] path = new NameComponent[length + name.length];

    for ( int i = 0; i < length; i++ )
      path[i] = new NameComponent( parts[2 * i], parts[2 * i + 1] );
    System.arraycopy( name, 0, path, length, name.length );
    return path;
  }

  /**
   * What the path names: the application its first component names, or what the rest names in
   * that application's context. asked is the name the client gave, the tail of path.
   */
  private static Object lookup( NameComponent[] path, NameComponent[] asked )
    throws NotFound, CannotProceed, InvalidName
  {
    Application application;
    try
    {
      application = server.getApplication( string( path[0] ), null );
    }
    catch ( InstantiationException e )
    {
      throw new INTERNAL( e.getMessage() );
    }

    if ( application == null )
      throw new NotFound( NotFoundReason.missing_node, asked );
    if ( path.length == 1 )
      return application.getContext();

    Name name = new CompositeName();
    try
    {
      for ( int i = 1; i < path.length; i++ )
        name.add( string( path[i] ) );
      return application.getContext().lookup( name );
    }
    catch ( NameNotFoundException e )
    {
      throw new NotFound( NotFoundReason.missing_node, asked );
    }
    catch ( NotContextException e )
    {
      throw new NotFound( NotFoundReason.not_context, asked );
    }
    catch ( NamingException e )
    {
      throw new INTERNAL( "Cannot look up " + name + ": " + e.getMessage() );
    }
  }

  /**
   * A component as JNDI names it: "id" or "id.kind".
   */
  private static String string( NameComponent component )
  {
    return component.kind.length() == 0 ? component.id : component.id + "." + component.kind;
  }

  /**
   * The reference of the naming context the path names; its object id holds the path's ids and
   * kinds, each ended by a NUL character.
   */
  private org.omg.CORBA.Object reference( NameComponent[] path )
  {
    StringBuffer id = new StringBuffer();

    for ( int i = 0; i < path.length; i++ )
      id.append( path[i].id ).append( '\0' ).append( path[i].kind ).append( '\0' );
    return poa.create_reference_with_id( id.toString().getBytes( UTF_8 ), NamingContextExtHelper.id() );
  }

  private static org.omg.CosNaming.Binding binding( String name, BindingType type )
  {
    return new org.omg.CosNaming.Binding( new NameComponent[] { new NameComponent( name, "" ) }, type );
  }

  /**
   * The bindings of a list call that did not fit in its list; it lives in the root POA.
   */
  private static class Bindings
    extends BindingIteratorPOA
  {
    private List bindings;

    Bindings( List bindings )
    {
      this.bindings = new ArrayList( bindings );
    }

    public synchronized boolean next_one( BindingHolder b )
    {
      if ( bindings.isEmpty() )
      {
        b.value = new org.omg.CosNaming.Binding( new NameComponent[0], BindingType.nobject );
        return false;
      }
      b.value = (org.omg.CosNaming.Binding) bindings.remove( 0 );
      return true;
    }

    public synchronized boolean next_n( int how_many, BindingListHolder bl )
    {
      List next = bindings.subList( 0, Math.min( how_many, bindings.size() ) );
      bl.value = (org.omg.CosNaming.Binding[]) next.toArray( new org.omg.CosNaming.Binding[next.size()] );
      next.clear();
      return bl.value.length > 0;
    }

    public void destroy()
    {
      try
      {
        _poa().deactivate_object( _object_id() );
      }
      catch ( UserException e )
      {
        // gone already
      }
    }
  }
}
