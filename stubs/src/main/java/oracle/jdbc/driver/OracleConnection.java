/*
 * Stand-in for the vendor JDBC driver's physical connection type oracle.jdbc.driver.OracleConnection.
 * The application tests for it and calls cancel() (declared by the internal interface). The
 * connections that implement it are made by ConnectionWrapper around a standard JDBC connection.
 */
package oracle.jdbc.driver;

public interface OracleConnection extends oracle.jdbc.internal.OracleConnection
{
}
