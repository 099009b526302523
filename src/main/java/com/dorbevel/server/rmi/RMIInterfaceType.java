package com.dorbevel.server.rmi;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.rmi.Remote;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The interfaces through which objects of one class are reached remotely, as each end of a
 * connection numbers them. Both ends number the methods of the interfaces the same way, by sorted
 * signature, so a call names its method by that number (and the signature's hash code).
 */
public class RMIInterfaceType
{
  /**
   * On the sending end the factory that makes the ObjectInfo of the objects, or null for the
   * plain ones; on the receiving end the factory of their handlers.
   */
  public RemoteInvocationHandlerFactory factory;

  /**
   * The class of the objects; null on the receiving end.
   */
  public Class objectType;

  public Class[] interfaces;

  Method[] methods;
  private Map methodIndexes;

  /**
   * The hash codes of the methods' signatures: a call names both, so that ends whose interfaces
   * differ refuse the call instead of running another method.
   */
  int[] methodHashes;

  /**
   * The interfaces the receiving end's stand-ins implement (interfaces plus DorbevelRemote and
   * the Proxy marker), and the loader that sees them all.
   */
  Class[]     proxyInterfaces;
  ClassLoader loader;

  /**
   * The type of objects of a class that is about to be sent; initInterfaceTypes finds its
   * interfaces.
   */
  public RMIInterfaceType( Class objectType )
  {
    this.objectType = objectType;
  }

  /**
   * A type received from the other end, with its interfaces loaded.
   */
  RMIInterfaceType( Class[] interfaces, ClassLoader loader, RemoteInvocationHandlerFactory factory )
  {
    this.interfaces = interfaces;
    this.loader = loader;
    this.factory = factory;

    proxyInterfaces = new Class[interfaces.length + 2];
    System.arraycopy( interfaces, 0, proxyInterfaces, 0, interfaces.length );
    proxyInterfaces[interfaces.length] = DorbevelRemote.class;
    proxyInterfaces[interfaces.length + 1] = com.dorbevel.reflect.Proxy.class;

    initMethods();
  }

  /**
   * Finds the public interfaces of the class and its superclasses that extend Remote (all of them
   * on a connection between cluster nodes), leaving out DorbevelRemote, which the other end adds
   * to its stand-ins itself.
   */
  public void initInterfaceTypes( boolean clusterConnection )
  {
    if ( interfaces != null )
      return;

    Set found = new LinkedHashSet();

    for ( Class c = objectType; c != null; c = c.getSuperclass() )
      addInterfaces( c.getInterfaces(), clusterConnection, found );

    interfaces = (Class[]) found.toArray( new Class[found.size()] );
    initMethods();
  }

  private static void addInterfaces( Class[] candidates, boolean all, Set found )
  {
    for ( int i = 0; i < candidates.length; i++ )
    {
      Class candidate = candidates[i];

      if ( candidate == DorbevelRemote.class || candidate == com.dorbevel.reflect.Proxy.class || !Modifier.isPublic( candidate.getModifiers() ) )
        continue;

      if ( all || Remote.class.isAssignableFrom( candidate ) )
        found.add( candidate );
      else
        addInterfaces( candidate.getInterfaces(), all, found );
    }
  }

  private void initMethods()
  {
    Map bySignature = new HashMap();

    for ( int i = 0; i < interfaces.length; i++ )
    {
      Method[] declared = interfaces[i].getMethods();

      for ( int j = 0; j < declared.length; j++ )
      {
        String signature = getSignature( declared[j] );

        if ( !bySignature.containsKey( signature ) )
          bySignature.put( signature, declared[j] );
      }
    }

    List signatures = new ArrayList( bySignature.keySet() );
    String[] sorted = (String[]) signatures.toArray( new String[signatures.size()] );
    Arrays.sort( sorted );

    methods = new Method[sorted.length];
    methodHashes = new int[sorted.length];
    methodIndexes = new HashMap();

    for ( int i = 0; i < sorted.length; i++ )
    {
      methods[i] = (Method) bySignature.get( sorted[i] );
      methodHashes[i] = sorted[i].hashCode();
      methodIndexes.put( sorted[i], new Integer( i ) );
    }
  }

  /**
   * The number of the method among the type's methods, or -1 when it is none of them.
   */
  int getMethodIndex( Method method )
  {
    Integer index = (Integer) methodIndexes.get( getSignature( method ) );

    return index == null ? -1 : index.intValue();
  }

  private static String getSignature( Method method )
  {
    StringBuffer signature = new StringBuffer( method.getName() ).append( '(' );
    Class[] parameters = method.getParameterTypes();

    for ( int i = 0; i < parameters.length; i++ )
    {
      if ( i > 0 )
        signature.append( ',' );
      signature.append( parameters[i].getName() );
    }

    return signature.append( ')' ).toString();
  }
}
