package com.dorbevel.sql;

import com.dorbevel.server.Flag;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Provides prepared statements for a given Flag and SQL string
 * and supports sending them to the database as a batch.
 **/

public interface StatementCache
{

  /**
   * sends all statements in the current batch to the database
   **/
  public void sendBatchStatements() throws SQLException;

  /**
   * Generates a Statement for a specified Flag and SQL-String
   *
   * @param flag  Identifies the block of Java Code
   * @param sql   the SQL - String of the SQL Statement
   **/
  public PreparedStatement getCustomStatement (Flag flag, String sql, int id, boolean virtual) throws SQLException;

  /**
   * Generates a Statement for a specified Flag and SQL-String
   *
   * @param flag  Identifies the block of Java Code
   * @param sql   the SQL - String of the SQL Statement
   **/
  public PreparedStatement getCustomStatement (Flag flag, String sql) throws SQLException;


  /**
  * Flushes the statements held by this cache
  **/
  public void flushStatements ();

}
