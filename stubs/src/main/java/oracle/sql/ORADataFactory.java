/*
 * Stand-in for the vendor JDBC driver's interface oracle.sql.ORADataFactory: makes the application
 * object for an SQL value read with getORAData.
 */
package oracle.sql;

import java.sql.SQLException;

public interface ORADataFactory
{
  /**
   * @param sqlType the java.sql.Types code of the column or parameter the value came from
   */
  ORAData create( Datum datum, int sqlType ) throws SQLException;
}
