package com.dorbevel.sql;

import java.lang.reflect.Proxy;
import java.lang.reflect.Modifier;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Makes proxy classes in its BCELProxyClassLoader: for a target class, a class that implements
 * every public interface of the target class and SQLBCELProxy, and whose calls the given builder
 * carries out.
 */
public class BCELProxyFactory
{
  private BCELProxyClassLoader m_classLoader;

  public BCELProxyFactory( BCELProxyClassLoader classLoader )
  {
    m_classLoader = classLoader;
  }

  /**
   * A proxy of a new proxy class for targetClass (proxyName names it in its toString).
   */
  protected Object createProxy( String proxyName, Class targetClass, SQLBCELProxyBuilder builder )
    throws InstantiationException
  {
    Set interfaces = new LinkedHashSet();
    addInterfaces( targetClass, interfaces );
    interfaces.add( SQLBCELProxy.class );
    builder.m_proxyName = proxyName;
    try
    {
      return Proxy.newProxyInstance( m_classLoader, (Class[]) interfaces.toArray( new Class[interfaces.size()] ), builder );
    }
    catch ( IllegalArgumentException e )
    {
      throw new InstantiationException( "Cannot make " + proxyName + ": " + e.getMessage() );
    }
  }

  private static void addInterfaces( Class type, Set interfaces )
  {
    if ( type == null )
      return;
    if ( type.isInterface() && Modifier.isPublic( type.getModifiers() ) )
      interfaces.add( type );
    Class[] direct = type.getInterfaces();
    for ( int i = 0; i < direct.length; i++ )
      addInterfaces( direct[i], interfaces );
    addInterfaces( type.getSuperclass(), interfaces );
  }
}
