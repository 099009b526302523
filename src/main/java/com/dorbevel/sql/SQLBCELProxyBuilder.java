package com.dorbevel.sql;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Carries out the calls of a proxy made by a SQLBCELProxyFactory. A call goes to the target when
 * the target implements the method's interface, and otherwise to the driver's own object under
 * the target's filters (so the vendor methods reach the vendor connection, statement or result
 * set). The statements and result sets it returns are proxies too, whose getConnection or
 * getStatement returns this proxy (their parent).
 */
public class SQLBCELProxyBuilder implements InvocationHandler
{
  Object m_target;
  Object m_parent;
  String m_proxyName;
  private SQLBCELProxyFactory m_factory;

  public SQLBCELProxyBuilder( Object target, Object parent )
  {
    m_target = target;
    m_parent = parent;
  }

  /**
   * The name of the proxy class for targetClass.
   */
  String getProxyName( Class targetClass )
  {
    return targetClass.getName() + "SQLBCELProxy";
  }

  public Object invoke( Object proxy, Method method, Object[] args ) throws Throwable
  {
    if ( method.getDeclaringClass() == SQLBCELProxy.class )
    {
      if ( method.getName().equals( "clone" ) )
      {
        SQLBCELProxyBuilder builder = new SQLBCELProxyBuilder( args[0], args[1] );
        builder.m_proxyName = m_proxyName;
        return Proxy.newProxyInstance( proxy.getClass().getClassLoader(), proxy.getClass().getInterfaces(), builder );
      }
      m_factory = (SQLBCELProxyFactory) args[0];
      return null;
    }
    if ( method.getDeclaringClass() == Object.class )
    {
      if ( method.getName().equals( "equals" ) )
        return Boolean.valueOf( proxy == args[0] );
      if ( method.getName().equals( "hashCode" ) )
        return Integer.valueOf( System.identityHashCode( proxy ) );
      return m_proxyName + "[" + m_target + "]";
    }
    if ( m_parent != null && args == null && ( method.getName().equals( "getConnection" ) || method.getName().equals( "getStatement" ) ) )
      return m_parent;

    Object result;
    try
    {
      result = method.invoke( method.getDeclaringClass().isInstance( m_target ) ? m_target : physical( m_target ), args );
    }
    catch ( InvocationTargetException e )
    {
      throw e.getTargetException();
    }
    if ( m_factory != null && ( result instanceof Statement || result instanceof ResultSet ) )
      return m_factory.createSQLBCELProxy( physical( result ).getClass(), new SQLBCELProxyBuilder( result, proxy ) );
    return result;
  }

  /**
   * The driver's own object under a filter.
   */
  private static Object physical( Object target ) throws SQLException
  {
    if ( target instanceof FilterConnection )
      return ( (FilterConnection) target ).getPhysicalConnection();
    if ( target instanceof FilterStatement )
      return ( (FilterStatement) target ).getPhysicalStatement();
    if ( target instanceof FilterResultSet )
      return ( (FilterResultSet) target ).getPhysicalResultSet();
    return target;
  }
}
