package com.dorbevel.sql;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Judges database errors for the connection wrappers.
 */
public class DbUtil
{
  /**
   * Whether the error means the connection itself is lost, so that the pool must drop it and the
   * connections kept free with it: a connection exception (SQL state class 08, which the driver
   * also reports for a broken network link), or a connection the driver has closed. A null
   * connection is judged by the error alone.
   */
  public static boolean oracleFatalError( SQLException e, Connection connection )
    throws SQLException
  {
    if ( e.getSQLState() != null && e.getSQLState().startsWith( "08" ) )
      return true;
    return connection != null && connection.isClosed();
  }
}
