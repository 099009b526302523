/*
 * Stand-in for the vendor JDBC driver's connection cache oracle.jdbc.pool.OracleConnectionCacheImpl:
 * a DataSource that hands out the logical connections of pooled connections from its source (an
 * OracleXADataSource here) and keeps each pooled connection whose logical connection was closed
 * for the next getConnection with the same user and password.
 */
package oracle.jdbc.pool;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.DataSource;
import javax.sql.PooledConnection;

public class OracleConnectionCacheImpl implements DataSource, ConnectionPoolDataSource, ConnectionEventListener
{
  protected final ConnectionPoolDataSource source;

  /**
   * The user and password of every pooled connection the cache opened and still has.
   */
  private final Map<PooledConnection, List<String>> logins = new HashMap<PooledConnection, List<String>>();

  /**
   * The pooled connections not in use, by user and password.
   */
  private final Map<List<String>, Deque<PooledConnection>> available = new HashMap<List<String>, Deque<PooledConnection>>();

  public OracleConnectionCacheImpl( ConnectionPoolDataSource source )
  {
    this.source = source;
  }

  /**
   * A connection for the source's own user and password.
   */
  public Connection getConnection()
    throws SQLException
  {
    return getConnection( null, null );
  }

  public synchronized Connection getConnection( String user, String password )
    throws SQLException
  {
    Deque<PooledConnection> free = available.get( Arrays.asList( user, password ) );
    PooledConnection connection = free == null ? null : free.poll();
    return ( connection == null ? open( user, password ) : connection ).getConnection();
  }

  /**
   * Opens pooled connections for the source's own user until the cache holds at least that many.
   */
  public synchronized void setMinLimit( int minLimit )
    throws SQLException
  {
    while ( logins.size() < minLimit )
    {
      available.computeIfAbsent( Arrays.asList( (String)null, null ), login -> new ArrayDeque<PooledConnection>() ).add( open( null, null ) );
    }
  }

  /**
   * Closes the pooled connections not in use; one that fails to close is dropped all the same.
   */
  public synchronized void closeConnections()
  {
    for ( Deque<PooledConnection> free : available.values() )
    {
      for ( PooledConnection connection : free )
      {
        logins.remove( connection );
        try
        {
          connection.close();
        }
        catch ( SQLException e )
        {
        }
      }
    }
    available.clear();
  }

  private PooledConnection open( String user, String password )
    throws SQLException
  {
    PooledConnection connection = user == null ? source.getPooledConnection() : source.getPooledConnection( user, password );
    connection.addConnectionEventListener( this );
    logins.put( connection, Arrays.asList( user, password ) );
    return connection;
  }

  /**
   * The logical connection was closed: the pooled connection is free again.
   */
  public synchronized void connectionClosed( ConnectionEvent event )
  {
    PooledConnection connection = (PooledConnection)event.getSource();
    List<String> login = logins.get( connection );
    if ( login != null )
    {
      available.computeIfAbsent( login, key -> new ArrayDeque<PooledConnection>() ).add( connection );
    }
  }

  /**
   * The pooled connection failed: it is left out of the cache.
   */
  public synchronized void connectionErrorOccurred( ConnectionEvent event )
  {
    logins.remove( event.getSource() );
  }

  public PooledConnection getPooledConnection()
    throws SQLException
  {
    return source.getPooledConnection();
  }

  public PooledConnection getPooledConnection( String user, String password )
    throws SQLException
  {
    return source.getPooledConnection( user, password );
  }

  public PrintWriter getLogWriter()
    throws SQLException
  {
    return source.getLogWriter();
  }

  public void setLogWriter( PrintWriter out )
    throws SQLException
  {
    source.setLogWriter( out );
  }

  public int getLoginTimeout()
    throws SQLException
  {
    return source.getLoginTimeout();
  }

  public void setLoginTimeout( int seconds )
    throws SQLException
  {
    source.setLoginTimeout( seconds );
  }

  public Logger getParentLogger()
    throws java.sql.SQLFeatureNotSupportedException
  {
    return source.getParentLogger();
  }

  public <T> T unwrap( Class<T> iface )
    throws SQLException
  {
    if ( !iface.isInstance( this ) )
    {
      throw new SQLException( "Not a " + iface.getName() );
    }
    return iface.cast( this );
  }

  public boolean isWrapperFor( Class<?> iface )
  {
    return iface.isInstance( this );
  }
}
