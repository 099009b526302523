/*
 * Part of the stand-in for the vendor JDBC driver (oracle.jdbc.driver): the vendor driver's
 * physical statement (OracleStatement, OraclePreparedStatement, OracleCallableStatement) over a
 * standard JDBC statement; does the vendor statement members that have a standard counterpart (see
 * JdbcWrapper for how calls are passed).
 *
 * Update batching: with setExecuteBatch( n ), n &gt; 1, executeUpdate() queues the row and returns 0;
 * the n-th queued row, or sendBatch(), sends the queue and returns the rows it changed.
 * Column and parameter defines (define*, clearDefines) only tell the vendor driver which types to
 * fetch and bind; a standard driver describes the columns itself, so they are taken and not used.
 */
package oracle.jdbc.driver;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

final class StatementWrapper extends JdbcWrapper
{
  private final ConnectionWrapper connection;

  /**
   * The SQL text of a statement made by prepareStatement( sql ), which the connection may keep
   * for reuse when it is closed; null otherwise.
   */
  String sql;

  private int executeBatch = 1;

  private int queued;

  StatementWrapper( ConnectionWrapper connection, Statement statement, Class<?> type )
  {
    super( statement, type );
    this.connection = connection;
  }

  ConnectionWrapper connection()
  {
    return connection;
  }

  Object result( Object value )
  {
    return value instanceof ResultSet ? new ResultSetWrapper( this, (ResultSet)value ).proxy
      : value instanceof Connection ? connection.proxy : value;
  }

  public void close()
    throws SQLException
  {
    if ( sql != null && !( (Statement)target ).isClosed() && connection.keep( this ) )
    {
      ( (PreparedStatement)target ).clearParameters();
    }
    else
    {
      release();
    }
  }

  void release()
    throws SQLException
  {
    connection.open.remove( target );
    ( (Statement)target ).close();
  }

  public int getRowPrefetch()
    throws SQLException
  {
    return ( (Statement)target ).getFetchSize();
  }

  public void setRowPrefetch( int value )
    throws SQLException
  {
    ( (Statement)target ).setFetchSize( value );
  }

  public int getExecuteBatch()
  {
    return executeBatch;
  }

  /**
   * Rows queued under the old size are sent first.
   */
  public void setExecuteBatch( int batchValue )
    throws SQLException
  {
    sendBatch();
    executeBatch = batchValue;
  }

  public int executeUpdate()
    throws SQLException
  {
    if ( executeBatch <= 1 )
    {
      return ( (PreparedStatement)target ).executeUpdate();
    }
    ( (PreparedStatement)target ).addBatch();
    return ++queued < executeBatch ? 0 : sendBatch();
  }

  public int sendBatch()
    throws SQLException
  {
    if ( queued == 0 )
    {
      return 0;
    }
    queued = 0;
    int rows = 0;
    for ( int count : ( (Statement)target ).executeBatch() )
    {
      rows += Math.max( count, 0 );
    }
    return rows;
  }

  public void setFixedCHAR( int paramIndex, String x )
    throws SQLException
  {
    ( (PreparedStatement)target ).setString( paramIndex, x );
  }

  /**
   * The length is for the vendor driver's buffers; the standard call has none.
   */
  public void registerOutParameter( int paramIndex, int sqlType, int scale, int length )
    throws SQLException
  {
    ( (CallableStatement)target ).registerOutParameter( paramIndex, sqlType, scale );
  }

  public void clearDefines()
  {
  }

  public void defineColumnType( int column_index, int type )
  {
  }

  public void defineColumnType( int column_index, int type, int max_size )
  {
  }

  public void defineColumnType( int column_index, int typeCode, String typeName )
  {
  }

  public void defineColumnTypeChars( int column_index, int type, int max_size )
  {
  }

  public void defineColumnTypeBytes( int column_index, int type, int max_size )
  {
  }

  public void defineParameterType( int param_index, int type, int max_size )
  {
  }

  public void defineParameterTypeChars( int param_index, int type, int max_size )
  {
  }

  public void defineParameterTypeBytes( int param_index, int type, int max_size )
  {
  }
}
