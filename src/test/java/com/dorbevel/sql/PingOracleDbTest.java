package com.dorbevel.sql;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;

import oracle.jdbc.internal.OracleConnection;
import oracle.jdbc.pool.OracleXAConnectionCacheImpl;
import oracle.jdbc.xa.client.OracleXADataSource;

import org.junit.Test;

/**
 * PingOracleDb over a vendor connection from the stand-in connection cache, as
 * OrionPooledDataSource pings its cached connections, against the PostgreSQL on this machine.
 */
public class PingOracleDbTest
{
  @Test
  public void pingAnswersZeroForALiveConnectionAndMinusTwoOnceItFails()
    throws Exception
  {
    OracleXADataSource source = new OracleXADataSource();
    source.setURL( "jdbc:postgresql://127.0.0.1:5432/test" );
    source.setUser( "postgres" );
    Connection connection = new OracleXAConnectionCacheImpl( source ).getConnection();
    PingOracleDb pingDb = new PingOracleDb();

    assertEquals( 0, pingDb.ping( (OracleConnection)connection ) );

    // A closed connection makes pingDatabase throw in the ping thread, so the result stays -2.
    connection.close();
    assertEquals( -2, pingDb.ping( (OracleConnection)connection ) );
  }
}
