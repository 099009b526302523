package com.oracle.iiop.server;

import com.dorbevel.server.ejb.EJBObjectKey;
import com.dorbevel.util.CollectionEnumeration;
import com.sun.corba.ee.impl.presentation.rmi.ReflectiveTie;
import com.sun.corba.ee.spi.presentation.rmi.PresentationManager;
import com.sun.corba.ee.spi.presentation.rmi.StubAdapter;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.ExportException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.rmi.CORBA.Stub;

import org.omg.CORBA.INITIALIZE;
import org.omg.CORBA.ORB;
import org.omg.CORBA.Policy;
import org.omg.CORBA.UserException;
import org.omg.PortableServer.IdAssignmentPolicyValue;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;

/**
 * Serves the server's remote objects, the EJB homes and EJB objects, over IIOP: each is active in
 * the POA "EJB" of the server's ORB under its object key (IIOPUtil.createEJBKey), and a client's
 * reference to it carries that key. An EJB object a call returns (a home's create or finder) goes
 * out as such a reference, activated under its own key (EJBObjectKey) if it is not active yet.
 */
public class POAProtocolMgr
{
  private static POAProtocolMgr manager;

  private ORB orb;
  private POA poa;

  /**
   * The key of each active object.
   */
  private Map keys = new IdentityHashMap();

  private POAProtocolMgr( ORB orb )
    throws UserException
  {
    this.orb = orb;
    POA rootPOA = POAHelper.narrow( orb.resolve_initial_references( "RootPOA" ) );
    Policy[] policies = { rootPOA.create_id_assignment_policy( IdAssignmentPolicyValue.USER_ID ) };
    poa = rootPOA.create_POA( "EJB", rootPOA.the_POAManager(), policies );
    rootPOA.the_POAManager().activate();
  }

  /**
   * The manager of the server's ORB (IIOPUtil's singleton ORB).
   */
  public static synchronized POAProtocolMgr getManager()
  {
    ORB orb = IIOPUtil.getSingletonORB();

    if ( manager == null || manager.orb != orb )
    {
      try
      {
        manager = new POAProtocolMgr( orb );
      }
      catch ( UserException e )
      {
        throw new INITIALIZE( "Cannot create the EJB POA: " + e );
      }
    }
    return manager;
  }

  /**
   * The objects of the server share the manager of its ORB.
   */
  public static POAProtocolMgr getManager( Object object )
  {
    return getManager();
  }

  /**
   * Makes the object reachable under the key; fails when something is active under it already.
   */
  public synchronized void activateObject( Remote object, byte[] key )
    throws UserException
  {
    ReflectiveTie tie = new ReflectiveTie( com.sun.corba.ee.spi.orb.ORB.getPresentationManager() );
    Class[] interfaces = remoteInterfaces( object.getClass() );
    tie.setTarget( (Remote) Proxy.newProxyInstance( object.getClass().getClassLoader(), interfaces, new Call( object ) ) );
    poa.activate_object_with_id( key, tie );
    keys.put( object, key );
  }

  /**
   * References to the object under the key no longer reach it; nothing happens when it is not
   * active.
   */
  public synchronized void deactivateObject( Remote object, byte[] key )
  {
    keys.remove( object );
    try
    {
      poa.deactivate_object( key );
    }
    catch ( UserException e )
    {
      // not active
    }
  }

  /**
   * Activates the object under the key unless it is active already.
   */
  public synchronized void doMagic( Remote object, byte[] key )
    throws UserException
  {
    if ( !keys.containsKey( object ) )
      activateObject( object, key );
  }

  public void undoMagic( Remote object, byte[] key )
  {
    deactivateObject( object, key );
  }

  /**
   * A stub of the reference to the object, typed as its most derived remote interface as the
   * loader sees it; an EJB object that is not active yet is activated under its own key.
   */
  public synchronized Stub getStub( Remote object, ClassLoader loader )
    throws RemoteException
  {
    byte[] key = key( object );

    if ( key == null )
      throw new NoSuchObjectException( object + " is not exported over IIOP" );

    PresentationManager.ClassData data = com.sun.corba.ee.spi.orb.ORB.getPresentationManager().getClassData( object.getClass() );
    String type = data.getIDLNameTranslator().getInterfaces()[0].getName();
    org.omg.CORBA.Object reference = poa.create_reference_with_id( key, data.getTypeIds()[0] );
    Stub stub = (Stub) com.sun.corba.ee.spi.orb.ORB.getStubFactoryFactory().createStubFactory( type, false, null, null, loader ).makeStub();
    StubAdapter.setDelegate( stub, StubAdapter.getDelegate( reference ) );
    return stub;
  }

  /**
   * Whether the stub refers to the object: it carries the key the object is active under in this
   * manager's POA.
   */
  public synchronized boolean isIdentical( Object object, Stub other, ClassLoader loader )
  {
    byte[] key = (byte[]) keys.get( object );

    try
    {
      return key != null && Arrays.equals( key, poa.reference_to_id( other ) );
    }
    catch ( UserException e )
    {
      // a reference of another POA
      return false;
    }
  }

  /**
   * The key the object is active under; an EJB object with a key of its own is activated under it.
   * Null for other objects that are not active.
   */
  private byte[] key( Object object )
    throws ExportException
  {
    byte[] key = (byte[]) keys.get( object );

    if ( key == null && object instanceof EJBObjectKey && ( (EJBObjectKey) object ).getEjbObjectKey() != null )
    {
      key = ( (EJBObjectKey) object ).getEjbObjectKey();
      try
      {
        activateObject( (Remote) object, key );
      }
      catch ( UserException e )
      {
        throw new ExportException( "Cannot export " + object + " over IIOP: " + e );
      }
    }
    return key;
  }

  /**
   * The remote interfaces the class and its superclasses name.
   */
  private static Class[] remoteInterfaces( Class type )
  {
    Set interfaces = new LinkedHashSet();

    for ( Class c = type; c != null; c = c.getSuperclass() )
    {
      Class[] declared = c.getInterfaces();
      for ( int i = 0; i < declared.length; i++ )
        if ( Remote.class.isAssignableFrom( declared[i] ) )
          interfaces.add( declared[i] );
    }
    return (Class[]) interfaces.toArray( new Class[interfaces.size()] );
  }

  /**
   * Runs a client's call on the object. Remote results that have keys (alone, or in the Collection
   * or Enumeration a finder returns) go out as stubs of their references.
   */
  private class Call
    implements InvocationHandler
  {
    private Remote object;

    Call( Remote object )
    {
      this.object = object;
    }

    public Object invoke( Object proxy, Method method, Object[] args )
      throws Throwable
    {
      Object result;
      try
      {
        result = method.invoke( object, args );
      }
      catch ( InvocationTargetException e )
      {
        throw e.getCause();
      }

      if ( method.getReturnType() == Collection.class && result != null )
      {
        Collection stubs = new ArrayList();
        for ( Iterator i = ( (Collection) result ).iterator(); i.hasNext(); )
          stubs.add( export( i.next() ) );
        return stubs;
      }
      if ( method.getReturnType() == Enumeration.class && result != null )
      {
        Vector stubs = new Vector();
        for ( Enumeration e = (Enumeration) result; e.hasMoreElements(); )
          stubs.add( export( e.nextElement() ) );
        // Vector's own enumeration is not serializable and could not go out in the reply
        return new CollectionEnumeration( stubs );
      }
      return export( result );
    }

    private Object export( Object result )
      throws RemoteException
    {
      synchronized ( POAProtocolMgr.this )
      {
        if ( result instanceof Remote && !( result instanceof Stub ) && key( result ) != null )
          return getStub( (Remote) result, object.getClass().getClassLoader() );
      }
      return result;
    }
  }
}
