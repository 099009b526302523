/*
 * Stand-in for the vendor JDBC driver's older interface oracle.sql.CustomDatum: an application
 * object that can stand for an SQL value. The statement wrappers bind it through toDatum.
 */
package oracle.sql;

import java.sql.SQLException;

import oracle.jdbc.OracleConnection;

public interface CustomDatum
{
  Datum toDatum( OracleConnection connection ) throws SQLException;
}
