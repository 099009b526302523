package com.dorbevel.sql;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * The proxy an OrionCMTDataSource hands out for a vendor database: it has the vendor connection
 * interface, whose standard JDBC calls go to the container-managed connection and whose vendor
 * calls go to the vendor connection under it.
 */
public class OracleConnectionBCELProxy
{
  public static Connection getConnectionBCELProxy( Connection connection, SQLBCELProxyFactory factory )
    throws SQLException
  {
    try
    {
      return (Connection) factory.createSQLBCELProxy( oracle.jdbc.internal.OracleConnection.class, new SQLBCELProxyBuilder( connection, null ) );
    }
    catch ( InstantiationException e )
    {
      throw new SQLException( e.getMessage() );
    }
  }
}
