/*
 * Stand-in for the vendor JDBC driver's failover callback interface oracle.jdbc.OracleOCIFailover.
 * The application only passes it on (OracleConnection.registerTAFCallback), so it has no members here.
 */
package oracle.jdbc;

public interface OracleOCIFailover
{
}
