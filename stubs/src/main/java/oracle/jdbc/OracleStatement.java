/*
 * Stand-in for the vendor JDBC driver's statement interface oracle.jdbc.OracleStatement: the
 * members com.dorbevel.sql.OrclStatement implements and passes on to the physical statement, which
 * oracle.jdbc.driver.StatementWrapper carries out on a standard JDBC statement.
 */
package oracle.jdbc;

import java.sql.SQLException;
import java.sql.Statement;

public interface OracleStatement extends Statement
{
  void clearDefines() throws SQLException;
  void defineColumnType( int column_index, int type ) throws SQLException;
  void defineColumnType( int column_index, int type, int max_size ) throws SQLException;
  void defineColumnTypeChars( int column_index, int type, int max_size ) throws SQLException;
  void defineColumnType( int column_index, int typeCode, String typeName ) throws SQLException;
  int getRowPrefetch();
  void setResultSetCache( OracleResultSetCache cache ) throws SQLException;
  void setRowPrefetch( int value ) throws SQLException;
  void closeWithKey( String key ) throws SQLException;
  int creationState();
  void defineColumnTypeBytes( int column_index, int type, int max_size ) throws SQLException;
}
