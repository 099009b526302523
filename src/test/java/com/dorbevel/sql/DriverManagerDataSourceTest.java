/*
 * Runs DriverManagerDataSource, built from the jdbc/testCore and jdbc/testVendor declarations,
 * against a local PostgreSQL. The tests check that SQL runs through a connection, that
 * defaultAutoCommit false reaches a new connection, that a URL the driver refuses fails with an
 * SQLException, and that the vendor statement cache hands back the same statement object. Each
 * test closes its connection in a finally block.
 */
package com.dorbevel.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.Test;

/**
 * The declared data sources of config/data-sources.xml against the PostgreSQL on this machine.
 */
public class DriverManagerDataSourceTest
{
  @Test
  public void emulatedDataSourceRunsSql()
    throws Exception
  {
    Connection connection = ConfiguredDataSources.declared( "jdbc/testCore" ).getConnection();
    try
    {
      // Concatenating a bound parameter with current_user checks both parameter binding and the
      // configured login in one query; the expected value holds only while that login is postgres.
      PreparedStatement statement = connection.prepareStatement( "select ? || current_user" );
      statement.setString( 1, "user " );
      ResultSet result = statement.executeQuery();
      assertTrue( result.next() );
      assertEquals( "user postgres", result.getString( 1 ) );
    }
    finally
    {
      connection.close();
    }
  }

  @Test
  public void defaultAutoCommitFalseTurnsAutoCommitOff()
    throws Exception
  {
    DriverManagerDataSource dataSource = ConfiguredDataSources.declared( "jdbc/testCore" );
    // Set before getConnection, so the setting applies to the connection about to be opened.
    dataSource.setDefaultAutoCommit( false );
    Connection connection = dataSource.getConnection();
    try
    {
      assertFalse( connection.getAutoCommit() );
    }
    finally
    {
      connection.close();
    }
  }

  /**
   * The driver does not take the URL, so its connect answers null.
   */
  @Test
  public void aUrlTheDriverRefusesFailsWithUserAndPasswordToo()
    throws Exception
  {
    DriverManagerDataSource dataSource = ConfiguredDataSources.declared( "jdbc/testCore" );
    dataSource.setURL( "jdbc:nosuchdatabase://127.0.0.1/test" );
    try
    {
      // The explicit user with a null password takes the other getConnection path; it must fail on
      // the refused URL just like the configured login.
      dataSource.getConnection( "postgres", null );
      fail( "a connection on a URL the driver refuses" );
    }
    catch ( SQLException e )
    {
      // The message is checked as well, so an unrelated SQLException would fail the test.
      assertTrue( e.getMessage(), e.getMessage().contains( "refusing" ) );
    }
  }

  /**
   * The vendor driver's statement cache, switched on by the cacheSize property, hands the closed
   * statement out again for the same SQL, with its parameters cleared.
   */
  @Test
  public void statementCacheReturnsTheCachedStatement()
    throws Exception
  {
    Connection connection = ConfiguredDataSources.declared( "jdbc/testVendor" ).getConnection();
    try
    {
      PreparedStatement first = connection.prepareStatement( "select ?::int + 1" );
      first.setInt( 1, 41 );
      ResultSet result = first.executeQuery();
      result.next();
      assertEquals( 42, result.getInt( 1 ) );
      first.close();

      PreparedStatement second = connection.prepareStatement( "select ?::int + 1" );
      // assertSame compares identity: preparing the identical SQL text again must return the very
      // object closed above.
      assertSame( first, second );
      // Binding 1 gives 2, showing the earlier 41 was cleared rather than carried over.
      second.setInt( 1, 1 );
      result = second.executeQuery();
      result.next();
      assertEquals( 2, result.getInt( 1 ) );
      second.close();
    }
    finally
    {
      connection.close();
    }
  }
}
