/*
 * Stand-in for the vendor JDBC driver's interface oracle.sql.ORAData: an application object that
 * can stand for an SQL value. The statement wrappers bind it through toDatum.
 */
package oracle.sql;

import java.sql.Connection;
import java.sql.SQLException;

public interface ORAData
{
  Datum toDatum( Connection connection ) throws SQLException;
}
