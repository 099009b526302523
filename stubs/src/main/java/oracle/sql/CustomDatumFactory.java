/*
 * Stand-in for the vendor JDBC driver's older interface oracle.sql.CustomDatumFactory: makes the
 * application object for an SQL value read with getCustomDatum.
 */
package oracle.sql;

import java.sql.SQLException;

public interface CustomDatumFactory
{
  /**
   * @param sqlType the java.sql.Types code of the column or parameter the value came from
   */
  CustomDatum create( Datum datum, int sqlType ) throws SQLException;
}
