/*
 * Stand-in for the vendor JDBC driver's BFILE access interface oracle.sql.BfileDBAccess. The application
 * only names it as the result of OracleConnection.createBfileDBAccess, so it has no members here.
 */
package oracle.sql;

public interface BfileDBAccess
{
}
