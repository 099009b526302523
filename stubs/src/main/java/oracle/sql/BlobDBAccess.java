/*
 * Stand-in for the vendor JDBC driver's BLOB access interface oracle.sql.BlobDBAccess. The application
 * only names it as the result of OracleConnection.createBlobDBAccess, so it has no members here.
 */
package oracle.sql;

public interface BlobDBAccess
{
}
