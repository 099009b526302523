/*
 * Wraps one JDBC connection taken from a container's data source, optionally switching it to the
 * container's configured isolation level and restoring the previous level when closed. Prepared
 * statements come from an inner cache keyed by SQL text, so repeated SQL reuses one statement and
 * batched statements can be sent together. An Oracle variant of the cache is chosen when the
 * container reports an Oracle driver. close(boolean) closes every cached statement, optionally
 * rolls back or marks the thread's transaction rollback-only, restores isolation and closes the
 * connection, after which the wrapper cannot be reused.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.server.ApplicationServerTransaction;
import com.dorbevel.server.Flag;
import com.dorbevel.server.ThreadState;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.transaction.SystemException;

import oracle.jdbc.OraclePreparedStatement;

/**
 *  This lightweight class contains a connection to the database.
 *
 * <p> A DataSourceConnection allows isolation levels to be set on a
 * per-transaction basis, using the isolation level configured on its
 * container. The previous level is restored when the connection is closed.
 *
 */
public class DataSourceConnection
{
  public final static int ISOLATION_DEFAULT=-7;

  /**
  *  Container associated with this Connection
  */
  private DataSourceConnectionContainer container;

  /**
   *  Transaction owning this Connection
   */
  private ApplicationServerTransaction transaction;

  /**
   *  A raw interface to the database.
   */
  private Connection connection;

  /**
   *  Once a connection is closed it cannot be reused.
   */
  private boolean closed;

  /**
   * Isolation level the connection had before this wrapper changed it; it is only meaningful while
   * resetIsolation is true, which tells close to put it back.
   */
  int oldLevel;
  boolean resetIsolation=false;
  boolean JTADebug=false;
  /**
   * Captured only when the container's DEBUG flag is on, so a finalizer can print where an
   * unclosed connection was created.
   */
  protected Throwable stackTrace;
  private BatchingPreparedStatementCache m_preparedStatementCache;

/**
 *  Constructor
 */
public DataSourceConnection(DataSourceConnectionContainer container,
                            ApplicationServerTransaction transaction)
  throws SQLException
{
  if (JTADebug) {
    debug("Constructor(container, transaction): begin");
  }
  try {
    // The debug flag is read from the transaction.debug system property each time a connection is
    // constructed.
    if ("true".equalsIgnoreCase(System.getProperty("transaction.debug")))
    {
      JTADebug=true;
    }
    if (container.DEBUG)
      stackTrace = new Throwable("DataSourceConnection created");

    this.container = container;
    this.transaction = transaction;
    // The statement cache created next prepares its statements on this connection.
    connection = container.source.getConnection();
    if (container.isOracleDatabase()) {
      m_preparedStatementCache = new OracleBatchingPreparedStatementCache();
    } else {
      m_preparedStatementCache = new BatchingPreparedStatementCache();
    }

    if (connection == null) {
      throw new InternalError("Cold not create a connection");
    } else {
      if (transaction != null) {
        if (container.getIsolationSet()) {
          int level=container.getIsolationLevel();
          if (dbEntityDebug || JTADebug) {
            debug("Constructor---Setting the transaction isolation level on "+
                    "the connection "+connection+", to level "+level);
          }
          // The prior level is recorded before any change, and resetIsolation is set only when the
          // level really differs; for example, a container level of 2 on a connection already at 2
          // changes nothing and leaves nothing to restore.
          oldLevel = connection.getTransactionIsolation();
          if (level!=oldLevel) {
            connection.setTransactionIsolation(level);
            resetIsolation=true;
          }
        }
      }
    }
  } catch (SQLException e) {
    // On failure the half-built wrapper is closed with rollback before the original exception is
    // rethrown, so the caller sees the real cause rather than the close error.
    try {
      close(true);
    } catch (Throwable t) {
      if (container.server != null) {
        container.server.log("Error closing connection after SQLException", t);
      }
    }

    throw e;
  } catch (Error e) {
    try {
      close(true);
    } catch (Throwable t) {
      this.container.server.log("Error closing connection after "+e.getClass(), t);
    }
    throw e;
  } finally {
    if (JTADebug) {
      debug("Constructor(container, transaction): end"+"---transaction = "+ transaction);
      debug("Constructor(container, transaction): end"+"---connection = "+ connection);
      debug("Constructor(container, transaction): end"+"---this.resetIsolation = "+ this.resetIsolation);
      debug("Constructor(container, transaction): end"+"---this.closed = "+ this.closed);
      debug("Constructor(container, transaction): end");
    }
  }
}

/**
 * Calling this more than once is harmless because closed is set first and later calls return
 * early. With rollback true and no transaction on the current thread, the connection is rolled
 * back directly. Otherwise the thread's transaction is only marked rollback-only and finishes the
 * rollback itself. The isolation level is restored in the finally block before the connection is
 * closed.
 */
public void close(boolean rollback) {
  if (JTADebug || dbEntityDebug) {
    debug("close(rollback): begin");
    debug("close(rollback): begin"+"---rollback = "+ rollback);
    debug("close(rollback): begin"+"---this.connection = "+ connection);
    debug("close(rollback): begin"+"---this.resetIsolation = "+ this.resetIsolation);
    debug("close(rollback): begin"+"---this.closed = "+ this.closed);
  }
  if (closed) {
    if (JTADebug || dbEntityDebug) {
      debug("close(rollback): end"+"---Already closed");
    }
    return;
  } else {
    closed=true;
    // Statements are closed before the connection they belong to.
    flushStatements();
    try {
      ThreadState state=ThreadState.getCurrentState();
      if (rollback) {
        if (state.transaction==null) {
          if (connection!=null&&!connection.isClosed()) {
            connection.rollback();
          }
        } else {
          state.transaction.setRollbackOnly();
        }
      }
    } catch (SQLException e) {
      container.server.log("Error rolling back DataSource connection", e);
    } catch (SystemException e) {
      container.server.log("Error rolling back DataSource connection", e);
    } finally {
      try {
        if (resetIsolation) {
          connection.setTransactionIsolation(oldLevel);
        }
        if (connection!=null) {
          connection.close();
        }
      } catch (Throwable t) {
        container.server.log("Error closing DataSource connection", t);
      }
      // Clearing the references makes isClosed report true and getConnection return null from now
      // on.
      container=null;
      connection=null;
      if (JTADebug || dbEntityDebug) {
        debug("close(rollback): end"+"---connection = "+ connection);
        debug("close(rollback): end"+"---this.resetIsolation = "+ this.resetIsolation);
        debug("close(rollback): end"+"---this.closed = "+ this.closed);
        debug("close(rollback): end");
      }
    }
  }
}
public void flushStatements() {
    m_preparedStatementCache.flushStatements();
}
public void sendBatchStatements() throws SQLException {
    m_preparedStatementCache.sendBatchStatements();
}
/**
 * Internal use only...
 */
protected Collection getCachedStatements() {
    return m_preparedStatementCache.customStatements.values();
}
/**
 * Shared flag passed to the cache by the overloads whose caller supplies no flag of its own.
 */
private Flag _cached=new Flag(false);
public PreparedStatement getCustomStatement(String syntax) throws SQLException {
    return m_preparedStatementCache.getCustomStatement(_cached, syntax);
}
public PreparedStatement getCustomStatement(String syntax, int executeBatchSize, boolean delayUntilCommit) throws SQLException {
    return m_preparedStatementCache.getCustomStatement(_cached, syntax, executeBatchSize, delayUntilCommit);
}
public PreparedStatement getCustomStatement(Flag isCached, String syntax) throws SQLException {
    return m_preparedStatementCache.getCustomStatement(isCached, syntax);
}
public PreparedStatement getCustomStatement(Flag isCached, String syntax, int executeBatchSize, boolean delayUntilCommit) throws SQLException {
    return m_preparedStatementCache.getCustomStatement(isCached, syntax, executeBatchSize, delayUntilCommit);
}
/**
 * Commit and rollback are skipped silently when the connection is gone or already closed.
 */
public void commit() throws SQLException {
  if (connection!=null&&!connection.isClosed()) {
    connection.commit();
  }
}

public void rollback() throws SQLException {
  if (connection!=null&&!connection.isClosed()) {
    connection.rollback();
  }
}

/**
 * Releasing closes without rollback, leaving the outcome to the caller's earlier commit or to the
 * transaction.
 */
public void release() {
  close(false);
}

/**
 * The answer depends on this wrapper's state, not the driver's: it is true once close has run or
 * when there is no connection.
 */
public boolean isClosed() throws SQLException {
  if (connection!=null&&!closed) {
    return false;
  } else {
    return true;
  }
}
protected boolean isClosedAccessor() {
  return this.closed;
}


public String toString() {
  return "[DataSourceConnection " + connection + "]";
}

public Connection getConnection() {
  return connection;
}

protected void debug(String msg) {
  System.out.println("Thr["+ ThreadState.getCurrentState().toString() +
          "]-DataSourceConnection."+msg);
}
/**
 * This may be called repeatedly. oldLevel is captured only before the first change, so close
 * restores the original level rather than an intermediate one. For example, with the connection at
 * 2 and the container at 8, the first call stores 2 and sets 8; a second call finds 8 and does
 * nothing.
 */
public void setIsolationModeIfAny() throws SQLException {
  if (transaction != null) {
      if (container.getIsolationSet()) {
        int level=container.getIsolationLevel();
        if (dbEntityDebug || JTADebug) {
          debug("Setting the transaction isolation level on "+
                  "the connection "+connection+", to level "+level);
        }
        int currentLevel = connection.getTransactionIsolation();
        if (!resetIsolation) {
          oldLevel = currentLevel;
        }
        if (level!=currentLevel) {
          connection.setTransactionIsolation(level);
          resetIsolation=true;
        }
      }
    }
}
/**
 * Boolean.getBoolean returns true only when the DBEntityDebug system property equals "true",
 * ignoring case.
 */
private static boolean dbEntityDebug = Boolean.getBoolean("DBEntityDebug");

/**
 * Maps SQL text to a statement and its batch flags, remembers the last entry to skip the map on
 * repeated SQL, and records in _hasBatch whether any statement has been marked for batching.
 */
class BatchingPreparedStatementCache {
  protected Map customStatements = new HashMap();

  protected String lastUsedName;
  protected CachedStatementUsage lastUsedStatement;
  protected boolean _hasBatch=false;
  protected boolean _delayUntilCommit=true;

  public PreparedStatement getCustomStatement(Flag cached, String syntax, int executeBatchSize, boolean delayUntilCommit) throws SQLException {
  try {
    CachedStatementUsage stmt=_getCustomStatement(cached, syntax);
    PreparedStatement preparedStmt=stmt.m_statement;
    if (executeBatchSize>1) {
        _hasBatch=true;
        stmt._isBatch=true;
        // This acts as a logical AND: one caller passing false makes _delayUntilCommit false, and
        // a later true keeps it false.
        _delayUntilCommit=delayUntilCommit?_delayUntilCommit:delayUntilCommit;
    }
    cached.set(false);
    return preparedStmt;
  } catch(SQLException e) {
      throw e;
  }
  }
  public PreparedStatement getCustomStatement(Flag isCached, String syntax) throws SQLException {
          CachedStatementUsage batchedStatementUsage=_getCustomStatement(isCached, syntax);
      return batchedStatementUsage==null?null:batchedStatementUsage.m_statement;
  }
  protected CachedStatementUsage _getCustomStatement(Flag isCached, String syntax) throws SQLException {
    // The flag starts as true and is cleared only when a new statement has to be prepared, so
    // afterwards it tells the caller whether the statement came from the cache.
    isCached.set(true);
    // Comparing with == hits only when the same String instance is passed again, such as a
    // constant. Equal but distinct strings fall through to the map, which uses equals, so the
    // result is the same.
    if (lastUsedName == syntax)
      return lastUsedStatement;

    CachedStatementUsage statement = (CachedStatementUsage) customStatements.get(syntax);
    if (statement == null) {
      PreparedStatement preparedStatement =   connection.prepareStatement(syntax);
      statement=new CachedStatementUsage(preparedStatement);
      customStatements.put(syntax, statement);
      isCached.set(false);
    }
    lastUsedName = syntax;
    lastUsedStatement = statement;
    return statement;
  }

  /**
   * Runs executeBatch on every statement marked as batched and then clears _hasBatch; each
   * statement keeps its _isBatch mark, so it is executed again on any later send once _hasBatch is
   * set again.
   */
  public void sendBatchStatements() throws SQLException {
    try {
      if (customStatements != null) {
          if (_hasBatch) {
            int bch=0;
              for (Iterator it = customStatements.values().iterator(); it.hasNext();) {
                  CachedStatementUsage stmt = (CachedStatementUsage) it.next();
                  PreparedStatement preparedStmt=stmt.m_statement;
                  if(stmt._isBatch) {
                      preparedStmt.executeBatch();
                      bch++;
                  }
              }
              if (dbEntityDebug && bch>0) {
                System.err.println("sendBatchStatements -- ttl = "+bch);
              }
              _hasBatch=false;
          }
        }
    } catch (SQLException e) {
        // _hasBatch is cleared only after the loop, so it stays true when a batch fails.
        System.err.println("Error executing batch: "+e);
        System.out.println("Error executing batch: "+e);
      throw e;
    }
  }

  /**
   * Closing stops at the first statement that fails to close, but the finally block still empties
   * the map and forgets the last-used entry, so a statement closed here is never handed out again.
   */
  public void flushStatements() {
    try {
      if (customStatements != null) {

        for (Iterator it = customStatements.values().iterator(); it.hasNext();) {
            CachedStatementUsage stmt = (CachedStatementUsage) it.next();
            PreparedStatement preparedStmt=stmt.m_statement;
            preparedStmt.close();
        }
      }
      _hasBatch=false;
    } catch (SQLException e) {
        System.err.println("Error closing DataSource connection" + e);
    } finally {
        _hasBatch=false;
        lastUsedName = null;
        lastUsedStatement = null;
      if (customStatements != null) {
        customStatements.clear();
      }
    }
  }
} // end BatchingPreparedStatementCache

/**
 * Uses the Oracle driver's own update batching, with setExecuteBatch and sendBatch, instead of
 * JDBC executeBatch.
 */
class OracleBatchingPreparedStatementCache extends BatchingPreparedStatementCache {

  OracleBatchingPreparedStatementCache() {
  }

  public PreparedStatement getCustomStatement(Flag isCached, String syntax, int executeBatchSize, boolean delayUntilCommit) throws SQLException {
    try {
    CachedStatementUsage stmt=_getCustomStatement(isCached, syntax);
    OraclePreparedStatement oraclePreparedStmt=(OraclePreparedStatement)stmt.m_statement;
    if (executeBatchSize>1) {
        // The batch size and per-statement delay are applied only when the statement was just
        // prepared, so a cached statement keeps its first settings; for example, a first call with
        // size 50 sets 50, and a later call with size 10 for the same SQL leaves it at 50.
        if (!(isCached.get())) {
        oraclePreparedStmt.setExecuteBatch(executeBatchSize);
        stmt._delayUntilCommit=delayUntilCommit;
        }
        _hasBatch=true;
        stmt._isBatch=true;
        _delayUntilCommit=delayUntilCommit?_delayUntilCommit:false;
    }
    return oraclePreparedStmt;
   } catch(SQLException e) {
      throw e;
   } catch(ClassCastException e) {
      throw new SQLException("Not an OracleConnection");
   }
  }

  /**
   * Only batched statements whose own _delayUntilCommit is false are sent; delayed ones are
   * counted as skipped. bch adds up the update counts that sendBatch returns.
   */
  public void sendBatchStatements() throws SQLException {
    try {
      if (customStatements != null) {
          if (_hasBatch) {
            int bch=0, skip=0;
              // _hasBatch is cleared first and set again if any delayed statement remains, so a
              // later call still looks at those statements.
              _hasBatch=false;
               for (Iterator it = customStatements.values().iterator(); it.hasNext();) {
                    CachedStatementUsage stmt = (CachedStatementUsage) it.next();
                  OraclePreparedStatement oracleStmt=(OraclePreparedStatement)stmt.m_statement;
                  if(stmt._isBatch) {
                      if (stmt._delayUntilCommit) {
                          _hasBatch=true;
                          skip++;
                      } else {
                          bch+= oracleStmt.sendBatch();
                      }
                  }
              }
              if (dbEntityDebug && (bch>0 || skip>0)) {
                System.err.println("sendBatchStatements -- ttl = "+bch+" skip = "+skip);
              }
        }
      }
    } catch (SQLException e) {
        // Errors are printed and rethrown to the caller.
        System.err.println("Error executing batch: "+e);
        throw e;
    }
  }
} // end OracleBatchingPreparedStatementCache

/**
 * Holds one prepared statement with its batch flags. The per-statement _delayUntilCommit defaults
 * to true and is read only by the Oracle send.
 */
class CachedStatementUsage {
  protected boolean _isBatch=false;
  protected boolean _delayUntilCommit=true;
  protected PreparedStatement m_statement;

  public CachedStatementUsage(PreparedStatement m_statement) {
    this.m_statement = m_statement;
  }
} // end CachedStatementUsage

} // end DataSourceConnection
