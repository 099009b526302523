package com.dorbevel.sql;

import com.dorbevel.server.ThreadState;

import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.DataSource;
import javax.sql.PooledConnection;

/**
 * Implementation of the javax.sql.ConnectionPoolDataSource interface that
 * wraps a javax.sql.DataSource
 * 
 * @see DataSource
 * @see PooledConnection
 **/

public class DriverManagerConnectionPoolDataSource implements ConnectionPoolDataSource, Serializable
{
  /**
   * Used for transaction JTA\JTS Debug
   */
  private boolean JTADebug = false;

  private DataSource source;

  /**
   * Constructor of the DriverManagerConnectionPoolDataSource
   * @param source the data source the pooled connections are taken from
   **/
  public DriverManagerConnectionPoolDataSource(DataSource source)
  {
    this.source = source;
    // The debug flag is fixed when the object is built, from the transaction.debug system
    // property. Changing the property later does not affect this instance.
    if("true".equalsIgnoreCase(System.getProperty("transaction.debug")))
    {
      JTADebug = true;
    }

    if (JTADebug)
    {
      debug("Constructor(source): begin");
      debug("Constructor(source): begin---this.source="+this.source);
      debug("Constructor(source): end");
    }
  }

  /**
   * Each call opens a new physical connection from the wrapped source and wraps it. A null source
   * fails here, while the log and timeout accessors tolerate null.
   */
  public PooledConnection getPooledConnection()
    throws SQLException
  {
    return (new DriverManagerPooledConnection(source.getConnection()));
  }

  public PooledConnection getPooledConnection(String username, String password)
    throws SQLException
  {
    // The credentials go straight to the wrapped source and are not stored here.
    return (new DriverManagerPooledConnection(source.getConnection(username, password)));
  }

  public void setLogWriter(PrintWriter writer) throws SQLException {
    if (source != null) {
      source.setLogWriter(writer);
    }
  }

  public PrintWriter getLogWriter() throws SQLException {
    if (source != null) {
      return source.getLogWriter();
    }
    return null;
  }

  public void setLoginTimeout(int seconds) throws SQLException {
    if (source != null) {
      source.setLoginTimeout(seconds);
    }
  }

  public int getLoginTimeout() throws SQLException {
    if (source != null) {
      return source.getLoginTimeout();
    }
    // -1 means no source is set. When a source exists, its value is returned unchanged.
    return -1;
  }

  public DataSource getDataSource() {
    return source;
  }

  public void setDataSource(DataSource source) {
    this.source = source;
  }

  /**
   * This function prints debug information , which includes the thread state .
   * @param msg The msg you want to print.
   */
  protected void debug(String msg)
  {
    System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]" + "-" + "DriverManagerConnectionPoolDataSource." + msg);
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException
  {
    throw new SQLFeatureNotSupportedException("No java.util.logging logger");
  }
}
