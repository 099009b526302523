package com.dorbevel.sql;

import com.dorbevel.server.ThreadState;
import com.dorbevel.util.SystemUtils;

import java.sql.SQLException;

/**
 * The logical handle a DriverManagerPooledConnection hands out for its physical connection.
 * Closing it leaves the physical connection open and tells the pooled connection's listeners, so
 * the pool takes the connection back; a fatal error tells them the connection is broken. A handle
 * of a closed pooled connection closes without telling anyone.
 */
public class DriverManagerConnectionPoolConnection extends FilterConnection
{
  /**
   * Whether each handle records where it was made, for the leak report of
   * DriverManagerConnectionPoolConnectionFinalize.
   */
  private static final boolean CONNECTION_DEBUG = SystemUtils.getSystemBoolean( "jdbc.connection.debug", false );

  private DriverManagerPooledConnection pooledConnection;

  private boolean JTADebug = false;

  private Throwable stackTrace;

  public DriverManagerConnectionPoolConnection( DriverManagerPooledConnection pooledConnection )
  {
    super( pooledConnection.getPhysicalConnection() );
    this.pooledConnection = pooledConnection;
    if ( "true".equalsIgnoreCase( System.getProperty( "transaction.debug" ) ) )
      JTADebug = true;
    if ( CONNECTION_DEBUG )
      stackTrace = new Throwable( "DriverManagerConnectionPoolConnection created" );
  }

  public DriverManagerPooledConnection getPooledConnection()
  {
    return pooledConnection;
  }

  /**
   * Where the handle was made, or null unless jdbc.connection.debug is set.
   */
  protected Throwable getStackTrace()
  {
    return stackTrace;
  }

  /**
   * Closed only by its own close, not by an error of the physical connection.
   */
  public boolean isClosed()
  {
    return connection == null;
  }

  public void close() throws SQLException
  {
    if ( JTADebug )
      debug( "close(): this = " + this + ", pooledConnection = " + pooledConnection );
    if ( connection == null )
      return;
    connection = null;
    if ( !pooledConnection.isClosed() )
      pooledConnection.fireCloseLogicalConnectionEvent();
  }

  /**
   * An error that loses the physical connection (or that cannot be judged) closes the pooled
   * connection and tells its listeners, so the pool drops it.
   */
  protected void handleSQLException( SQLException e ) throws SQLException
  {
    if ( pooledConnection.isClosed() )
      throw e;
    boolean fatal;
    try
    {
      fatal = DbUtil.oracleFatalError( e, pooledConnection.getPhysicalConnection() );
    }
    catch ( SQLException judging )
    {
      fatal = true;
    }
    if ( fatal )
      pooledConnection.fatalError( e );
    throw e;
  }

  protected boolean isJTADebug()
  {
    return JTADebug;
  }

  protected void debug( String msg )
  {
    System.out.println( "Thr[" + ThreadState.getCurrentState().toString() + "]-DriverManagerConnectionPoolConnection." + msg );
  }
}
