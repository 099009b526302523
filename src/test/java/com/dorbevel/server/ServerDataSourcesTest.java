package com.dorbevel.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorbevel.server.ejb.DataSourceConnection;
import com.dorbevel.server.ejb.DataSourceConnectionContainer;
import com.dorbevel.sql.OrionCMTDataSource;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.sql.DataSource;
import javax.sql.XAConnection;
import javax.sql.XADataSource;
import javax.transaction.TransactionManager;
import javax.transaction.UserTransaction;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The data sources of config/data-sources.xml as code in the default application of a started
 * server looks them up, against the PostgreSQL on this machine: the declared one at jdbc/testCore,
 * the pooled one at jdbc/testPooled (at most 4 connections, 2 seconds' wait), the XA one at
 * jdbc/xa/testXA, the container-managed one at jdbc/test and the vendor driver's one with a
 * statement cache at jdbc/testVendor; besides them a container-managed one declared without an
 * XA source, which the server builds on the vendor driver's XA data source, at
 * jdbc/testVendorCMT, with the vendor error code 0 as fatal (PostgreSQL gives no vendor codes,
 * so every error is), and a pooled one at jdbc/testIdlePooled with an inactivity-timeout of a
 * second. A connection's backend process id tells the physical connections apart.
 */
public class ServerDataSourcesTest
{
  private static Properties properties;
  private static File home;
  private static ApplicationServer server;

  @BeforeClass
  public static void start()
    throws Exception
  {
    properties = (Properties) System.getProperties().clone();
    home = Files.createTempDirectory( "datasources" ).toFile();
    File config = new File( home, "config" );
    InDefaultApplication.write( new File( config, "server.xml" ), "<application-server><global-application name=\"default\" path=\"application.xml\" /></application-server>" );
    InDefaultApplication.write( new File( config, "application.xml" ), "<orion-application><data-sources path=\"data-sources.xml\" /></orion-application>" );
    String dataSources = new String( Files.readAllBytes( new File( "config/data-sources.xml" ).toPath() ), "UTF-8" );
    InDefaultApplication.write( new File( config, "data-sources.xml" ), dataSources.replace( "</data-sources>", "<data-source class=\"com.dorbevel.sql.OrionCMTDataSource\" "
      + "location=\"jdbc/testVendorCMT\" url=\"jdbc:postgresql://127.0.0.1:5432/test\" username=\"postgres\">"
      + "<fatal-error-codes><error-code code=\"0\" /></fatal-error-codes></data-source>"
      + "<data-source class=\"com.dorbevel.sql.DriverManagerDataSource\" location=\"jdbc/testIdle\" pooled-location=\"jdbc/testIdlePooled\" "
      + "connection-driver=\"org.postgresql.Driver\" url=\"jdbc:postgresql://127.0.0.1:5432/test\" username=\"postgres\" inactivity-timeout=\"1\" /></data-sources>" ) );
    server = OC4JServer.launchOC4JCommandline( new String[] { "-config", new File( config, "server.xml" ).getPath(), "-verbosity", "0" } );
  }

  @AfterClass
  public static void stop()
  {
    InDefaultApplication.stop( server, properties, home );
  }

  private static Object lookup( String location )
    throws Exception
  {
    return new InitialContext().lookup( location );
  }

  private static int backend( Connection connection )
    throws SQLException
  {
    ResultSet result = connection.createStatement().executeQuery( "select pg_backend_pid()" );
    result.next();
    return result.getInt( 1 );
  }

  private static int count( String table )
    throws Exception
  {
    Connection connection = ( (DataSource) lookup( "jdbc/testCore" ) ).getConnection();
    try
    {
      ResultSet result = connection.createStatement().executeQuery( "select count(*) from " + table );
      result.next();
      return result.getInt( 1 );
    }
    finally
    {
      connection.close();
    }
  }

  private static void execute( String sql )
    throws Exception
  {
    Connection connection = ( (DataSource) lookup( "jdbc/testCore" ) ).getConnection();
    try
    {
      connection.createStatement().execute( sql );
    }
    finally
    {
      connection.close();
    }
  }

  private static UserTransaction userTransaction()
    throws Exception
  {
    return (UserTransaction) lookup( "java:comp/UserTransaction" );
  }

  @Test( timeout = 60000 )
  public void theDeclaredDataSourceRunsSql()
    throws Exception
  {
    Object value = InDefaultApplication.run( server, () ->
    {
      Connection connection = ( (DataSource) lookup( "jdbc/testCore" ) ).getConnection();
      try
      {
        PreparedStatement statement = connection.prepareStatement( "select ? || current_user" );
        statement.setString( 1, "user " );
        ResultSet result = statement.executeQuery();
        result.next();
        return result.getString( 1 );
      }
      finally
      {
        connection.close();
      }
    } );
    assertEquals( "user postgres", value );
  }

  /**
   * Four connections are the pool's maximum: a fifth waits until one is returned and gets its
   * physical connection; a sixth fails when it has waited the 2 seconds of wait-timeout on each
   * of its 1 + 3 (max-connect-attempts) tries, with a second (connection-retry-interval) between
   * them.
   */
  @Test( timeout = 60000 )
  public void thePooledDataSourceReusesAReturnedConnectionAndWaitsAtItsMaximum()
    throws Exception
  {
    InDefaultApplication.run( server, () ->
    {
      DataSource pool = (DataSource) lookup( "jdbc/testPooled" );
      Connection first = pool.getConnection();
      int backend = backend( first );
      first.close();
      final Connection[] held = new Connection[4];
      for ( int i = 0; i < held.length; i++ )
        held[i] = pool.getConnection();
      assertEquals( backend, backend( held[0] ) );
      int returned = backend( held[0] );
      new Thread( () ->
      {
        try
        {
          Thread.sleep( 300 );
          held[0].close();
        }
        catch ( Exception e )
        {
          e.printStackTrace();
        }
      } ).start();
      long start = System.currentTimeMillis();
      held[0] = pool.getConnection();
      assertTrue( System.currentTimeMillis() - start >= 250 );
      assertEquals( returned, backend( held[0] ) );

      start = System.currentTimeMillis();
      try
      {
        pool.getConnection();
        fail( "a fifth connection beyond max-connections 4" );
      }
      catch ( SQLException e )
      {
        long waited = System.currentTimeMillis() - start;
        assertTrue( e.getMessage(), e.getMessage().startsWith( "Timed out" ) );
        assertTrue( "waited " + waited, waited >= 11000 && waited < 20000 );
      }
      for ( int i = 0; i < held.length; i++ )
        held[i].close();
      return null;
    } );
  }

  /**
   * The server's task manager runs the pool's cleanup every second, which closes a connection
   * left unused for the inactivity-timeout (counted in cleanups), at the latest on the second
   * cleanup after its last use.
   */
  @Test( timeout = 60000 )
  public void thePoolClosesAConnectionUnusedForItsInactivityTimeout()
    throws Exception
  {
    InDefaultApplication.run( server, () ->
    {
      Connection connection = ( (DataSource) lookup( "jdbc/testIdlePooled" ) ).getConnection();
      int backend = backend( connection );
      connection.close();
      long start = System.currentTimeMillis();
      while ( count( "pg_stat_activity where pid = " + backend ) > 0 )
      {
        assertTrue( "still open after 15 seconds", System.currentTimeMillis() - start < 15000 );
        Thread.sleep( 200 );
      }
      return null;
    } );
  }

  /**
   * Two connections taken within one UserTransaction are one database session: what one
   * writes the other sees, and both are committed or rolled back with the transaction.
   */
  @Test( timeout = 60000 )
  public void theContainerManagedDataSourceSharesOneConnectionWithinAUserTransaction()
    throws Exception
  {
    final String table = "cmt_test_" + System.nanoTime();
    InDefaultApplication.run( server, () ->
    {
      execute( "create table " + table + " (id int)" );
      try
      {
        DataSource dataSource = (DataSource) lookup( "jdbc/test" );
        userTransaction().begin();
        Connection first = dataSource.getConnection();
        Connection second = dataSource.getConnection();
        assertEquals( backend( first ), backend( second ) );
        first.createStatement().executeUpdate( "insert into " + table + " values (1)" );
        first.close();
        second.createStatement().executeUpdate( "insert into " + table + " values (2)" );
        second.close();
        assertEquals( 0, count( table ) );
        userTransaction().commit();
        assertEquals( 2, count( table ) );

        userTransaction().begin();
        Connection third = dataSource.getConnection();
        third.createStatement().executeUpdate( "insert into " + table + " values (3)" );
        third.close();
        userTransaction().rollback();
        assertEquals( 2, count( table ) );
      }
      finally
      {
        execute( "drop table " + table );
      }
      return null;
    } );
  }

  /**
   * A statement asked for with a batch size, as a container-managed entity with a batch-size gets
   * it, runs the row bound on it at executeUpdate, each row once.
   */
  @Test( timeout = 60000 )
  public void aBatchedStatementOfAContainersConnectionRunsEachBoundRowOnce()
    throws Exception
  {
    final String table = "batch_test_" + System.nanoTime();
    InDefaultApplication.run( server, () ->
    {
      execute( "create table " + table + " (id int)" );
      try
      {
        DataSourceConnection connection = new DataSourceConnection( new DataSourceConnectionContainer( null, "test", 0, (OrionCMTDataSource) lookup( "jdbc/test" ), null ), null );
        try
        {
          for ( int i = 1; i <= 2; i++ )
          {
            PreparedStatement statement = connection.getCustomStatement( "insert into " + table + " values (?)", 10, false );
            statement.setInt( 1, i );
            statement.executeUpdate();
          }
          connection.sendBatchStatements();
        }
        finally
        {
          connection.release();
        }
        assertEquals( 2, count( table ) );
        assertEquals( 1, count( table + " where id = 2" ) );
      }
      finally
      {
        execute( "drop table " + table );
      }
      return null;
    } );
  }

  /**
   * Two connections of the XA data source, enlisted in a UserTransaction, are committed in two
   * phases by the server's transaction manager. As the container does, each connection is taken
   * before its resource is enlisted: the emulated resource starts its branch on it.
   */
  @Test( timeout = 60000 )
  public void theXADataSourceTakesPartInATwoPhaseCommit()
    throws Exception
  {
    final String table = "xa_test_" + System.nanoTime();
    InDefaultApplication.run( server, () ->
    {
      execute( "create table " + table + " (id int)" );
      XADataSource dataSource = (XADataSource) lookup( "jdbc/xa/testXA" );
      XAConnection first = dataSource.getXAConnection();
      XAConnection second = dataSource.getXAConnection();
      try
      {
        Connection firstConnection = first.getConnection();
        Connection secondConnection = second.getConnection();
        userTransaction().begin();
        TransactionManager manager = (TransactionManager) lookup( "java:comp/pm/TransactionManager" );
        manager.getTransaction().enlistResource( first.getXAResource() );
        manager.getTransaction().enlistResource( second.getXAResource() );
        firstConnection.createStatement().executeUpdate( "insert into " + table + " values (1)" );
        secondConnection.createStatement().executeUpdate( "insert into " + table + " values (2)" );
        assertEquals( 0, count( table ) );
        userTransaction().commit();
        assertEquals( 2, count( table ) );
      }
      finally
      {
        first.close();
        second.close();
        execute( "drop table " + table );
      }
      return null;
    } );
  }

  @Test( timeout = 60000 )
  public void aContainerManagedDataSourceDeclaredWithoutAnXASourceRunsOnTheVendorsXADataSource()
    throws Exception
  {
    Object value = InDefaultApplication.run( server, () ->
    {
      Connection connection = ( (DataSource) lookup( "jdbc/testVendorCMT" ) ).getConnection();
      try
      {
        ResultSet result = connection.createStatement().executeQuery( "select current_user" );
        result.next();
        return result.getString( 1 );
      }
      finally
      {
        connection.close();
      }
    } );
    assertEquals( "postgres", value );
  }

  /**
   * A fatal error makes the pool close its free connections, so a connection returned before it
   * is not handed out again.
   */
  @Test( timeout = 60000 )
  public void aFatalErrorClosesThePoolsFreeConnections()
    throws Exception
  {
    InDefaultApplication.run( server, () ->
    {
      DataSource dataSource = (DataSource) lookup( "jdbc/testVendorCMT" );
      Connection returned = dataSource.getConnection();
      int backend = backend( returned );
      Connection failing = dataSource.getConnection();
      backend( failing );
      returned.close();
      try
      {
        failing.createStatement().executeQuery( "select no_such_column" );
        fail( "a query of a missing column" );
      }
      catch ( SQLException e )
      {
      }
      Connection next = dataSource.getConnection();
      assertNotEquals( backend, backend( next ) );
      next.close();
      failing.close();
      return null;
    } );
  }

  @Test( timeout = 60000 )
  public void theVendorDataSourcesStatementCacheReturnsTheCachedStatement()
    throws Exception
  {
    InDefaultApplication.run( server, () ->
    {
      Connection connection = ( (DataSource) lookup( "jdbc/testVendor" ) ).getConnection();
      try
      {
        PreparedStatement first = connection.prepareStatement( "select ?::int + 1" );
        first.setInt( 1, 41 );
        ResultSet result = first.executeQuery();
        result.next();
        assertEquals( 42, result.getInt( 1 ) );
        first.close();
        assertSame( first, connection.prepareStatement( "select ?::int + 1" ) );
      }
      finally
      {
        connection.close();
      }
      return null;
    } );
  }
}
