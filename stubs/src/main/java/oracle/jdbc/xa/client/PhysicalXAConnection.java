/*
 * Part of the stand-in for the vendor JDBC driver: the XAConnection OracleXADataSource hands out,
 * over one physical connection. getConnection gives a logical connection, itself an
 * OracleConnection, that passes every call to the physical one except close, which only ends the
 * logical connection and tells the listeners (a pool puts the connection back); a new
 * getConnection ends the previous logical connection without telling them.
 */
package oracle.jdbc.xa.client;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.StatementEventListener;
import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;

import oracle.jdbc.driver.OracleConnection;

final class PhysicalXAConnection implements XAConnection
{
  private final OracleConnection physical;

  private final OracleXAResource resource;

  private final List<ConnectionEventListener> listeners = new CopyOnWriteArrayList<ConnectionEventListener>();

  private Logical logical;

  PhysicalXAConnection( OracleConnection physical )
  {
    this.physical = physical;
    this.resource = new OracleXAResource( physical );
  }

  public XAResource getXAResource()
  {
    return resource;
  }

  public synchronized Connection getConnection()
    throws SQLException
  {
    if ( physical.isClosed() )
    {
      throw new SQLException( "The pooled connection is closed" );
    }
    if ( logical != null )
    {
      logical.closed = true;
    }
    logical = new Logical();
    return (Connection)Proxy.newProxyInstance( OracleConnection.class.getClassLoader(),
      new Class<?>[] { OracleConnection.class }, logical );
  }

  public void close()
    throws SQLException
  {
    physical.close();
  }

  public void addConnectionEventListener( ConnectionEventListener listener )
  {
    listeners.add( listener );
  }

  public void removeConnectionEventListener( ConnectionEventListener listener )
  {
    listeners.remove( listener );
  }

  /**
   * No statements are pooled here, so no statement events are ever sent.
   */
  public void addStatementEventListener( StatementEventListener listener )
  {
  }

  public void removeStatementEventListener( StatementEventListener listener )
  {
  }

  private final class Logical implements InvocationHandler
  {
    volatile boolean closed;

    public Object invoke( Object proxy, Method method, Object[] args )
      throws Throwable
    {
      String name = method.getName();
      if ( method.getDeclaringClass() == Object.class )
      {
        return name.equals( "equals" ) ? proxy == args[0]
          : name.equals( "hashCode" ) ? System.identityHashCode( proxy ) : "logical " + physical;
      }
      if ( args == null && name.equals( "isClosed" ) )
      {
        return closed;
      }
      if ( args == null && name.equals( "close" ) )
      {
        if ( !closed )
        {
          closed = true;
          for ( ConnectionEventListener listener : listeners )
          {
            listener.connectionClosed( new ConnectionEvent( PhysicalXAConnection.this ) );
          }
        }
        return null;
      }
      if ( closed )
      {
        throw new SQLException( "The connection is closed" );
      }
      try
      {
        return method.invoke( physical, args );
      }
      catch ( InvocationTargetException e )
      {
        throw e.getCause();
      }
    }
  }
}
