package com.dorbevel.sql;

import com.dorbevel.server.ApplicationServerTransaction;
import com.dorbevel.server.ThreadState;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;

import javax.sql.ConnectionEvent;
import javax.sql.PooledConnection;
import javax.sql.XAConnection;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;

/**
 * The connection an OrionCMTDataSource hands out (container-managed). It takes a physical
 * connection from the data source's pool when it is first used, and again whenever the calling
 * thread's transaction has changed since:
 * <ul>
 * <li>outside a transaction it holds a connection of its own, in auto-commit mode as
 * jdbc.nontx.autocommit says, and gives it back to the pool when closed;</li>
 * <li>inside a transaction it uses the connection the transaction already has for this data
 * source and login (when shareable), or takes one, enlists its XAResource in the transaction and
 * keeps it in a SharedConnectionContext, which gives it back to the pool when the transaction has
 * completed. Closing it inside a transaction only leaves the context; the work is committed or
 * rolled back with the transaction.</li>
 * </ul>
 */
public class OrionCMTConnection extends FilterConnection
{
  public static final boolean JTAdebug = "true".equalsIgnoreCase( System.getProperty( "transaction.debug" ) );

  private OrionCMTDataSource m_dataSource;
  private String m_username;
  private String m_password;
  private boolean m_shareable;
  private boolean m_closed;

  /**
   * The transaction of the held connection; null for a connection outside any transaction.
   */
  private ApplicationServerTransaction m_transaction;
  private SharedConnectionContext m_sharedConnectionContext;
  private PooledConnectionUsage m_pooledConnectionUsage;
  private PooledConnection m_pooledConnection;

  public OrionCMTConnection( OrionCMTDataSource dataSource, String username, String password, boolean shareable )
  {
    super( null );
    m_dataSource = dataSource;
    m_username = username;
    m_password = password;
    m_shareable = shareable;
  }

  /**
   * Fails once closed; otherwise makes sure the held connection is the one for the calling
   * thread's transaction.
   */
  protected void intercept() throws SQLException
  {
    if ( m_closed )
      throw new SQLException( "Connection was closed" );
    ApplicationServerTransaction transaction = ThreadState.getCurrentTransaction();
    if ( connection != null && transaction == m_transaction )
      return;
    release();
    if ( transaction == null )
      associateLocal();
    else
      associate( transaction );
  }

  /**
   * Takes a connection of its own for work outside a transaction.
   */
  private void associateLocal() throws SQLException
  {
    Connection physical = takeFromPool();
    try
    {
      physical.setAutoCommit( DriverManagerXAConnection.NON_TX_AUTOCOMMIT_DEFAULT );
    }
    catch ( SQLException e )
    {
      closePhysicalConnection( physical, m_pooledConnectionUsage, m_pooledConnection );
      throw e;
    }
    connection = physical;
    if ( JTAdebug )
      debug( "associateLocal(): " + physical );
  }

  /**
   * Joins the transaction's shared connection for this login, or takes a connection and enlists
   * it in the transaction.
   */
  private void associate( ApplicationServerTransaction transaction ) throws SQLException
  {
    SharedConnectionContext context = m_shareable ? m_dataSource.getSharedConnectionContext( transaction, m_username, m_password ) : null;
    if ( context == null )
    {
      Connection physical = takeFromPool();
      try
      {
        transaction.enlistResource( ( (XAConnection) m_pooledConnection ).getXAResource() );
        context = new SharedConnectionContext( transaction, physical, m_pooledConnection, m_pooledConnectionUsage, m_dataSource );
      }
      catch ( RollbackException e )
      {
        closePhysicalConnection( physical, m_pooledConnectionUsage, m_pooledConnection );
        throw new SQLException( "The transaction is marked for rollback: " + e.getMessage() );
      }
      catch ( SystemException e )
      {
        closePhysicalConnection( physical, m_pooledConnectionUsage, m_pooledConnection );
        throw new SQLException( "Could not enlist the connection in " + transaction + ": " + e.getMessage() );
      }
      catch ( SQLException e )
      {
        closePhysicalConnection( physical, m_pooledConnectionUsage, m_pooledConnection );
        throw e;
      }
      if ( m_shareable )
        m_dataSource.addSharedConnectionContext( transaction, m_username, m_password, context );
    }
    context.addSharedConnection( this );
    m_sharedConnectionContext = context;
    m_transaction = transaction;
    m_pooledConnectionUsage = context.getPooledConnectionUsage();
    m_pooledConnection = context.getPooledConnection();
    connection = context.getPhysicalConnection();
    if ( JTAdebug )
      debug( "associate(" + transaction + "): " + connection );
  }

  /**
   * A (logical) connection of a pooled connection taken from the data source's pool: its own for
   * its own login (or none), else that of the login's sub-pool.
   */
  private Connection takeFromPool() throws SQLException
  {
    boolean ownLogin = m_username == null && m_password == null
      || Objects.equals( m_username, m_dataSource.username ) && Objects.equals( m_password, m_dataSource.password );
    PooledConnectionUsage usage = ownLogin ? m_dataSource.getPooledInstance() : m_dataSource.getPooledInstance( m_username, m_password );
    PooledConnection pooledConnection = usage.getPooledConnection();
    m_pooledConnectionUsage = usage;
    m_pooledConnection = pooledConnection;
    return pooledConnection.getConnection();
  }

  /**
   * Lets go of the held connection: one of its own goes back to the pool at once, a shared one is
   * left to its context.
   */
  private void release() throws SQLException
  {
    if ( m_sharedConnectionContext != null )
    {
      m_sharedConnectionContext.removeSharedConnection( this );
      disassociateSharedConnection();
    }
    else if ( connection != null )
    {
      Connection physical = connection;
      PooledConnectionUsage usage = m_pooledConnectionUsage;
      PooledConnection pooledConnection = m_pooledConnection;
      disassociateSharedConnection();
      closePhysicalConnection( physical, usage, pooledConnection );
    }
  }

  /**
   * Forgets the held connection without closing it; the next call takes one again.
   */
  void disassociateSharedConnection()
  {
    connection = null;
    m_transaction = null;
    m_sharedConnectionContext = null;
    m_pooledConnectionUsage = null;
    m_pooledConnection = null;
  }

  /**
   * Gives the held (shared) connection back to the pool for all the connections that shared it,
   * when its transaction has completed.
   */
  void closeSavedConnection() throws SQLException
  {
    Connection physical = connection;
    PooledConnectionUsage usage = m_pooledConnectionUsage;
    PooledConnection pooledConnection = m_pooledConnection;
    disassociateSharedConnection();
    if ( physical != null )
      closePhysicalConnection( physical, usage, pooledConnection );
  }

  /**
   * Gives a connection back to the pool by closing it (the pooled connection's logical handle).
   * A connection that fails to close is reported to the pool as broken, which drops it.
   */
  static void closePhysicalConnection( Connection physicalConnection, PooledConnectionUsage pooledConnectionUsage, PooledConnection pooledConnection )
    throws SQLException
  {
    try
    {
      physicalConnection.close();
    }
    catch ( SQLException e )
    {
      pooledConnectionUsage.connectionErrorOccurred( new ConnectionEvent( pooledConnection, e ) );
      throw e;
    }
  }

  /**
   * Whether the held connection takes part in a (XA) transaction.
   */
  public boolean getUsingXAFlag()
  {
    return m_transaction != null;
  }

  /**
   * A closed connection gives its connection back (one of its own at once, a shared one when the
   * transaction completes).
   */
  public void close() throws SQLException
  {
    if ( m_closed )
      return;
    m_closed = true;
    release();
  }

  public boolean isClosed()
  {
    return m_closed;
  }

  /**
   * An error code the data source lists as fatal makes the pool drop its free connections.
   */
  protected void handleSQLException( SQLException e ) throws SQLException
  {
    if ( m_dataSource.isFatalErrorCode( e.getErrorCode() ) )
      m_dataSource.cleanAvailableConnections();
    throw e;
  }

  protected void debug( String msg )
  {
    System.out.println( "Thr[" + ThreadState.getCurrentState().toString() + "]-OrionCMTConnection." + msg );
  }
}
