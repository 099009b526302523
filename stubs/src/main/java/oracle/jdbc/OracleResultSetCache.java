/*
 * Stand-in for the vendor JDBC driver's interface oracle.jdbc.OracleResultSetCache. The application
 * only passes it on (OracleStatement.setResultSetCache), so it has no members here.
 */
package oracle.jdbc;

public interface OracleResultSetCache
{
}
