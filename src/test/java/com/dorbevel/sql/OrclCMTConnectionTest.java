/*
 * Checks that OrclCMTConnection, wrapped around a connection from OrionCMTDataSource over an
 * OracleXAConnectionCacheImpl, passes vendor-typed calls through to the PostgreSQL test database.
 * A NUMBER bound with setNUMBER is stored in a numeric column of a per-run table and read back
 * through OracleResultSet.getNUMBER. The finally block drops the table, closes the connection and
 * destroys the data source.
 */
package com.dorbevel.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;

import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.jdbc.pool.OracleXAConnectionCacheImpl;
import oracle.jdbc.xa.client.OracleXADataSource;
import oracle.sql.NUMBER;

import org.junit.Test;

/**
 * The vendor pass-through connection over a container-managed connection of the vendor driver's
 * stand-in, against the PostgreSQL on this machine.
 */
public class OrclCMTConnectionTest
{
  @Test
  public void numberParameterIsReadBackThroughTheVendorGetters()
    throws Exception
  {
    OracleXADataSource xaDataSource = new OracleXADataSource();
    xaDataSource.setURL( "jdbc:postgresql://127.0.0.1:5432/test" );
    xaDataSource.setUser( "postgres" );
    OrionCMTDataSource dataSource = new OrionCMTDataSource();
    dataSource.setXADataSource( new OracleXAConnectionCacheImpl( xaDataSource ) );
    OrclCMTConnection connection = new OrclCMTConnection( dataSource.getConnection() );
    connection.setOrionPooledDataSource( dataSource );
    String table = "orcl_test_" + System.nanoTime();
    try
    {
      connection.createStatement().execute( "create table " + table + " (amount numeric)" );
      OraclePreparedStatement insert = (OraclePreparedStatement) connection.prepareStatement( "insert into " + table + " values (?)" );
      insert.setNUMBER( 1, new NUMBER( "12.5" ) );
      assertEquals( 1, insert.executeUpdate() );

      ResultSet result = connection.createStatement().executeQuery( "select amount from " + table );
      // A plain Statement's result set must come back wrapped as OrclResultSet; the
      // OracleResultSet cast below depends on it.
      assertTrue( result instanceof OrclResultSet );
      assertTrue( result.next() );
      // BigDecimal.equals also compares scale, so the value must come back as 12.5 with scale 1,
      // not 12.50.
      assertEquals( new BigDecimal( "12.5" ), ( (OracleResultSet) result ).getNUMBER( 1 ).toJdbc() );
    }
    finally
    {
      // The table is dropped through the same connection before it is closed.
      connection.createStatement().execute( "drop table " + table );
      connection.close();
      dataSource.destroy( null );
    }
  }
}
