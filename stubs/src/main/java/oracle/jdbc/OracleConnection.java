/*
 * Stand-in for the vendor JDBC driver's public connection interface oracle.jdbc.OracleConnection:
 * only the members the application calls on it. The physical connections that implement it are
 * made by oracle.jdbc.driver.ConnectionWrapper around a standard JDBC connection.
 */
package oracle.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

public interface OracleConnection extends Connection
{
  String getUserName() throws SQLException;

  void setStmtCacheSize( int size ) throws SQLException;
}
