// Stands in for the old ORB's POA-based ORB (com.sun.corba.ee.internal.POA.POAORB): glassfish-corba's
// ORB does the work, with "InitialNameService" added to its initial references. It reads the old
// ORB's settings (com.sun.CORBA.*, as properties or system properties) under glassfish-corba's names
// (com.sun.corba.ee.*), registers no management beans and listens with a plain server socket.
package com.sun.corba.ee.internal.POA;

import java.util.Enumeration;
import java.util.Properties;

import org.glassfish.gmbal.ManagedObjectManagerFactory;
import org.omg.CORBA.INITIALIZE;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.ORBPackage.InvalidName;

import com.sun.corba.ee.ActivationIDL.InitialNameService;
import com.sun.corba.ee.impl.orb.ORBImpl;

public class POAORB extends ORBImpl
{
  private static final String OLD_PREFIX = "com.sun.CORBA.";
  private static final String PREFIX = "com.sun.corba.ee.";

  /**
   * The old ORB's socket settings name the SSL socket factory of the old server runtime, which is
   * not here; they are not handed on, so the ORB uses plain sockets.
   */
  private static final String OLD_CONNECTION_PREFIX = OLD_PREFIX + "connection.";

  /**
   * glassfish-corba's default acceptor (a socket channel) keeps the listening port open after the
   * ORB is destroyed; its plain socket acceptor closes it. That one is used unless the acceptor type
   * is given.
   */
  private static final String ACCEPTOR_SOCKET_TYPE = PREFIX + "transport.ORBAcceptorSocketType";

  protected void set_parameters( String[] args, Properties properties )
  {
    super.set_parameters( args, translate( properties ) );
    try
    {
      register_initial_reference( "InitialNameService", new NameService() );
    }
    catch( InvalidName e )
    {
      throw new INITIALIZE( e.toString() );
    }
  }

  /**
   * The properties, plus each old-named setting (from the system properties, then from the
   * properties, which win) under its new name unless that is given already.
   */
  private static Properties translate( Properties properties )
  {
    Properties result = new Properties();
    if( properties != null )
      result.putAll( properties );
    Properties old = new Properties();
    old.putAll( System.getProperties() );
    if( properties != null )
      old.putAll( properties );
    for( Enumeration names = old.propertyNames(); names.hasMoreElements(); )
    {
      String name = (String)names.nextElement();
      if( !name.startsWith( OLD_PREFIX ) || name.startsWith( OLD_CONNECTION_PREFIX ) )
        continue;
      String newName = PREFIX + name.substring( OLD_PREFIX.length() );
      if( result.getProperty( newName ) == null )
        result.setProperty( newName, old.getProperty( name ) );
    }
    if( result.getProperty( ACCEPTOR_SOCKET_TYPE ) == null && System.getProperty( ACCEPTOR_SOCKET_TYPE ) == null )
      result.setProperty( ACCEPTOR_SOCKET_TYPE, "Socket" );
    return result;
  }

  /**
   * glassfish-corba's management beans cannot describe its ORB on this Java: walking the ORB's
   * types reaches java.net.SocketImpl, whose createPlatformSocketImpl has a type variable with two
   * bounds, which gmbal rejects ("GMBALTLIB00004: Multiple upper bounds not supported").
   */
  public void createORBManagedObjectManager()
  {
    mom = ManagedObjectManagerFactory.createNOOP();
  }

  /** Binds names as initial references of this ORB. */
  private class NameService extends LocalObject implements InitialNameService
  {
    public void bind( String name, org.omg.CORBA.Object object, boolean isPersistent ) throws InvalidName
    {
      register_initial_reference( name, object );
    }
  }
}
