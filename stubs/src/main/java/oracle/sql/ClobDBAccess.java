/*
 * Stand-in for the vendor JDBC driver's CLOB access interface oracle.sql.ClobDBAccess. The application
 * only names it as the result of OracleConnection.createClobDBAccess, so it has no members here.
 */
package oracle.sql;

public interface ClobDBAccess
{
}
