/*
 * Wraps a JDBC Statement for an OrclCMTConnection and exposes the OracleStatement interface on it.
 * Queries and result-set fetches first call the connection's intercept hook, then wrap any
 * returned ResultSet in an OrclResultSet tied back to this wrapper. The OracleStatement methods
 * instead fetch the physical statement from the superclass and cast it. A driver SQLException goes
 * to handleSQLException before being rethrown, and a failed cast becomes a plain SQLException. The
 * two methods with no throws clause return -1 on either failure.
 */
package com.dorbevel.sql;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.jdbc.OracleResultSetCache;
import oracle.jdbc.OracleStatement;

public class OrclStatement
  extends FilterStatement
  implements OracleStatement
{
  /**
   * Kept with its concrete type, besides what the superclass receives, so intercept can reach the
   * connection's own intercept method.
   */
  private OrclCMTConnection connection;
  
  public OrclStatement(OrclCMTConnection connection, Statement statement)
  {
    super(connection, statement);
    this.connection = connection;
  }
  
  /**
   * Only executeQuery and getResultSet call this in this class; the OracleStatement methods below
   * skip it.
   */
  protected void intercept()
    throws SQLException
  {
    this.connection.intercept();
  }
  
  public ResultSet executeQuery(String query)
    throws SQLException
  {
    intercept();
    // The wrapper gets this statement as its owner, not the physical one.
    return new OrclResultSet(this.statement.executeQuery(query), this);
  }
  
  public ResultSet getResultSet()
    throws SQLException
  {
    intercept();
    ResultSet resultSet = this.statement.getResultSet();
    // A null from the driver, meaning there is no current result set, is passed back unwrapped.
    return resultSet == null ? null : new OrclResultSet(resultSet, this);
  }
  
  public void clearDefines()
    throws SQLException
  {
    try
    {
      // Looked up on every call, so the cast below applies to whatever the superclass holds at
      // that moment.
      Statement physicalStatement = super.getPhysicalStatement();
      ((OracleStatement)physicalStatement).clearDefines();
    }
    catch (SQLException e)
    {
      // Lets the superclass react to the driver error first; the same exception object is then
      // rethrown to the caller.
      super.handleSQLException(e);
      
      throw e;
    }
    catch (ClassCastException e)
    {
      // Raised when the wrapped statement is not an OracleStatement; this exception does not pass
      // through handleSQLException, and the cast error is not attached as its cause.
      throw new SQLException("Not an OracleStatement");
    }
  }
  
  public void defineColumnType(int column_index, int type)
    throws SQLException
  {
    try
    {
      Statement physicalStatement = super.getPhysicalStatement();
      ((OracleStatement)physicalStatement).defineColumnType(column_index, type);
    }
    catch (SQLException e)
    {
      super.handleSQLException(e);
      
      throw e;
    }
    catch (ClassCastException e)
    {
      throw new SQLException("Not an OracleStatement");
    }
  }
  
  /**
   * Same delegation as the two-argument form, with max_size forwarded unchanged.
   */
  public void defineColumnType(int column_index, int type, int max_size)
    throws SQLException
  {
    try
    {
      Statement physicalStatement = super.getPhysicalStatement();
      ((OracleStatement)physicalStatement).defineColumnType(column_index, type, max_size);
    }
    catch (SQLException e)
    {
      super.handleSQLException(e);
      
      throw e;
    }
    catch (ClassCastException e)
    {
      throw new SQLException("Not an OracleStatement");
    }
  }
  
  public void defineColumnTypeChars(int column_index, int type, int max_size)
    throws SQLException
  {
    try
    {
      Statement physicalStatement = super.getPhysicalStatement();
      ((OracleStatement)physicalStatement).defineColumnTypeChars(column_index, type, max_size);
    }
    catch (SQLException e)
    {
      super.handleSQLException(e);
      
      throw e;
    }
    catch (ClassCastException e)
    {
      throw new SQLException("Not an OracleStatement");
    }
  }
  
  /**
   * Overload for named types; typeName reaches the driver exactly as given.
   */
  public void defineColumnType(int column_index, int typeCode, String typeName)
    throws SQLException
  {
    try
    {
      Statement physicalStatement = super.getPhysicalStatement();
      ((OracleStatement)physicalStatement).defineColumnType(column_index, typeCode, typeName);
    }
    catch (SQLException e)
    {
      super.handleSQLException(e);
      
      throw e;
    }
    catch (ClassCastException e)
    {
      throw new SQLException("Not an OracleStatement");
    }
  }
  
  /**
   * Declares no throws clause, so both the lookup's SQLException and a failed cast are absorbed
   * here.
   */
  public int getRowPrefetch()
  {
    try
    {
      Statement physicalStatement = super.getPhysicalStatement();
      return ((OracleStatement)physicalStatement).getRowPrefetch();
    }
    catch (SQLException e) {}catch (ClassCastException e) {}
    // -1 when the physical statement is unavailable or not an OracleStatement
    return -1;
  }
  
  public void setResultSetCache(OracleResultSetCache cache)
    throws SQLException
  {
    try
    {
      Statement physicalStatement = super.getPhysicalStatement();
      ((OracleStatement)physicalStatement).setResultSetCache(cache);
    }
    catch (SQLException e)
    {
      super.handleSQLException(e);
      
      throw e;
    }
    catch (ClassCastException e)
    {
      throw new SQLException("Not an OracleStatement");
    }
  }
  
  public void setRowPrefetch(int value)
    throws SQLException
  {
    try
    {
      Statement physicalStatement = super.getPhysicalStatement();
      ((OracleStatement)physicalStatement).setRowPrefetch(value);
    }
    catch (SQLException e)
    {
      super.handleSQLException(e);
      
      throw e;
    }
    catch (ClassCastException e)
    {
      throw new SQLException("Not an OracleStatement");
    }
  }
  
  /**
   * The key is handed to the driver's own closeWithKey; this wrapper keeps no close state of its
   * own.
   */
  public void closeWithKey(String key)
    throws SQLException
  {
    try
    {
      Statement physicalStatement = super.getPhysicalStatement();
      ((OracleStatement)physicalStatement).closeWithKey(key);
    }
    catch (SQLException e)
    {
      super.handleSQLException(e);
      
      throw e;
    }
    catch (ClassCastException e)
    {
      throw new SQLException("Not an OracleStatement");
    }
  }
  
  /**
   * Same fallback as getRowPrefetch, since this method also declares no checked exception.
   */
  public int creationState()
  {
    try
    {
      Statement physicalStatement = super.getPhysicalStatement();
      return ((OracleStatement)physicalStatement).creationState();
    }
    catch (SQLException e) {}catch (ClassCastException e) {}
    // -1 when the physical statement is unavailable or not an OracleStatement
    return -1;
  }
  
  /**
   * Follows the clearDefines pattern, forwarding all three arguments to the physical statement.
   */
  public void defineColumnTypeBytes(int column_index, int type, int max_size)
    throws SQLException
  {
    try
    {
      Statement physicalStatement = super.getPhysicalStatement();
      ((OracleStatement)physicalStatement).defineColumnTypeBytes(column_index, type, max_size);
    }
    catch (SQLException e)
    {
      super.handleSQLException(e);
      
      throw e;
    }
    catch (ClassCastException e)
    {
      throw new SQLException("Not an OracleStatement");
    }
  }
}
