/*
 * Part of the stand-in for the vendor JDBC driver (oracle.jdbc.driver): makes the vendor driver's
 * physical connection, an OracleConnection, out of a standard JDBC connection, and does the vendor
 * connection members that have a standard counterpart (see JdbcWrapper for how calls are passed).
 *
 * The statement cache (setStmtCacheSize) keeps closed statements made by prepareStatement( sql ),
 * with their parameters cleared, and hands them out again for the same SQL text; beyond the size,
 * the longest kept is closed.
 */
package oracle.jdbc.driver;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleStatement;

public final class ConnectionWrapper extends JdbcWrapper
{
  /**
   * Statements handed out and not closed, for cancel.
   */
  final Set<Statement> open = Collections.synchronizedSet( new HashSet<Statement>() );

  private int stmtCacheSize;

  /**
   * Closed statements kept for reuse, by SQL text, the longest kept first.
   */
  private final Map<String, StatementWrapper> cache = new LinkedHashMap<String, StatementWrapper>();

  private ConnectionWrapper( Connection connection )
  {
    super( connection, OracleConnection.class );
  }

  /**
   * The vendor physical connection over a connection of a standard JDBC driver.
   */
  public static OracleConnection wrap( Connection connection )
  {
    return (OracleConnection)new ConnectionWrapper( connection ).proxy;
  }

  ConnectionWrapper connection()
  {
    return this;
  }

  Object result( Object value )
  {
    return value instanceof Statement ? statement( (Statement)value ).proxy : value;
  }

  private StatementWrapper statement( Statement statement )
  {
    open.add( statement );
    return new StatementWrapper( this, statement, statement instanceof CallableStatement ? OracleCallableStatement.class
      : statement instanceof PreparedStatement ? OraclePreparedStatement.class : OracleStatement.class );
  }

  public String getUserName()
    throws SQLException
  {
    return ( (Connection)target ).getMetaData().getUserName();
  }

  public String getURL()
    throws SQLException
  {
    return ( (Connection)target ).getMetaData().getURL();
  }

  public String getDatabaseProductVersion()
    throws SQLException
  {
    return ( (Connection)target ).getMetaData().getDatabaseProductVersion();
  }

  public Map getJavaObjectTypeMap()
    throws SQLException
  {
    return ( (Connection)target ).getTypeMap();
  }

  public void setJavaObjectTypeMap( Map map )
    throws SQLException
  {
    ( (Connection)target ).setTypeMap( map );
  }

  /**
   * 0 when the database answers within the time (0 for no limit), -1 when it does not.
   */
  public int pingDatabase( int timeOutInSeconds )
    throws SQLException
  {
    return ( (Connection)target ).isValid( timeOutInSeconds ) ? 0 : -1;
  }

  /**
   * Cancels what the connection's open statements are running.
   */
  public void cancel()
    throws SQLException
  {
    for ( Statement statement : open.toArray( new Statement[0] ) )
    {
      if ( !statement.isClosed() )
      {
        statement.cancel();
      }
    }
  }

  /**
   * The physical connection is its own innermost connection.
   */
  public oracle.jdbc.OracleConnection unwrap()
  {
    return (oracle.jdbc.OracleConnection)proxy;
  }

  public synchronized int getStmtCacheSize()
  {
    return stmtCacheSize;
  }

  public synchronized void setStmtCacheSize( int size )
    throws SQLException
  {
    stmtCacheSize = size;
    for ( Iterator<StatementWrapper> kept = cache.values().iterator(); cache.size() > Math.max( size, 0 ); )
    {
      StatementWrapper statement = kept.next();
      kept.remove();
      statement.release();
    }
  }

  /**
   * The cache holds no metadata of its own, so this is setStmtCacheSize( size ).
   */
  public void setStmtCacheSize( int size, boolean clearMetaData )
    throws SQLException
  {
    setStmtCacheSize( size );
  }

  public PreparedStatement prepareStatement( String sql )
    throws SQLException
  {
    StatementWrapper statement;
    synchronized ( this )
    {
      statement = cache.remove( sql );
    }
    if ( statement == null )
    {
      statement = statement( ( (Connection)target ).prepareStatement( sql ) );
      statement.sql = sql;
    }
    return (PreparedStatement)statement.proxy;
  }

  /**
   * Keeps a closed statement made by prepareStatement( sql ); false when the cache takes none
   * (size 0, or another one for that SQL text is already kept).
   */
  synchronized boolean keep( StatementWrapper statement )
    throws SQLException
  {
    if ( cache.get( statement.sql ) == statement )
    {
      return true;
    }
    if ( stmtCacheSize <= 0 || cache.containsKey( statement.sql ) )
    {
      return false;
    }
    cache.put( statement.sql, statement );
    setStmtCacheSize( stmtCacheSize );
    return true;
  }
}
