/*
 * Tests how OrionPooledDataSource reuses connections, enforces max-connections and waits for a
 * returned one, over the declared jdbc/testCore source. The pool helper builds a fresh pool into
 * the field that the After method destroys, so each test calls it first. Physical connections are
 * told apart by PostgreSQL backend pid: the same pid means a pooled connection was reused, a
 * different pid means a new one was opened.
 */
package com.dorbevel.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.After;
import org.junit.Test;

/**
 * The pooled data source over the declared one of config/data-sources.xml, against the
 * PostgreSQL on this machine. A connection's backend process id tells the physical connections
 * apart.
 */
public class OrionPooledDataSourceTest
{
  private OrionPooledDataSource pool;

  private OrionPooledDataSource pool( int maxConnections, long waitTimeout )
    throws Exception
  {
    pool = new OrionPooledDataSource( ConfiguredDataSources.declared( "jdbc/testCore" ) );
    pool.setMaxConnections( maxConnections );
    pool.setWaitTimeout( waitTimeout );
    pool.setMaxConnectionAttempts( 0 );
    return pool;
  }

  private static int backend( Connection connection )
    throws SQLException
  {
    ResultSet result = connection.createStatement().executeQuery( "select pg_backend_pid()" );
    result.next();
    return result.getInt( 1 );
  }

  @After
  public void destroy()
  {
    // Runs after each test so the connections a test left in its pool are released.
    pool.destroy( null );
  }

  @Test
  public void reusesAReturnedConnectionAndFailsAtOnceAtItsMaximumWithoutWaitTimeout()
    throws Exception
  {
    // A wait timeout of 0 makes a request at the maximum fail at once instead of waiting.
    pool( 1, 0 );
    Connection first = pool.getConnection();
    int backend = backend( first );
    first.close();

    Connection second = pool.getConnection();
    // The same pid after close and get shows close returned the physical connection to the pool
    // rather than closing it.
    assertEquals( backend, backend( second ) );
    assertEquals( 1, pool.getUsedConnections() );
    try
    {
      pool.getConnection();
      fail( "a second connection beyond max-connections 1" );
    }
    catch ( SQLException e )
    {
      assertTrue( e.getMessage(), e.getMessage().contains( "max-connections" ) );
    }
    second.close();
    // After the second close the one connection is cached again, not in use.
    assertEquals( 1, pool.getCachedConnections() );
  }

  /**
   * Closes the connection from another thread after the given milliseconds.
   */
  private static void closeLater( final Connection connection, final long millis )
  {
    new Thread()
    {
      public void run()
      {
        try
        {
          // Failures here are only printed, since an exception thrown on this thread would not
          // fail the test.
          Thread.sleep( millis );
          connection.close();
        }
        catch ( Exception e )
        {
          e.printStackTrace();
        }
      }
    }.start();
  }

  @Test
  public void waitsAtItsMaximumForAReturnedConnectionUntilTheWaitTimeout()
    throws Exception
  {
    pool( 1, 2000 );
    final Connection held = pool.getConnection();
    int backend = backend( held );
    // The held connection is returned after 200 ms while this thread blocks in getConnection; the
    // 150 ms lower bound leaves slack for timer granularity.
    closeLater( held, 200 );
    long start = System.currentTimeMillis();
    Connection waited = pool.getConnection();
    assertTrue( System.currentTimeMillis() - start >= 150 );
    assertEquals( backend, backend( waited ) );

    // The waited connection is still out, so this request finds nothing and must time out after at
    // least 300 ms.
    pool.setWaitTimeout( 300 );
    start = System.currentTimeMillis();
    try
    {
      pool.getConnection();
      fail( "a second connection beyond max-connections 1" );
    }
    catch ( SQLException e )
    {
      assertTrue( e.getMessage(), e.getMessage().startsWith( "Timed out" ) );
      assertTrue( System.currentTimeMillis() - start >= 300 );
    }
    waited.close();
  }

  /**
   * A user's sub-pool shares max-connections with the pool it was made from: a request for it
   * waits while the pool holds the only connection, and gets one when the pool's is returned.
   */
  @Test( timeout = 30000 )
  public void aUserPoolWaitingAtTheMaximumGetsAConnectionReturnedToItsParent()
    throws Exception
  {
    pool( 1, 5000 );
    final Connection held = pool.getConnection();
    closeLater( held, 300 );
    long start = System.currentTimeMillis();
    // A user and password request goes to a sub-pool; it can only return in 250 to 4000 ms, well
    // before the 5000 ms wait timeout, if the parent's returned connection wakes it.
    Connection waited = pool.getConnection( "postgres", "" );
    long took = System.currentTimeMillis() - start;
    assertTrue( "waited " + took, took >= 250 && took < 4000 );
    waited.close();
  }

  /**
   * A connection whose database session ends is dropped from the pool; the next one is new.
   */
  @Test
  public void dropsAConnectionThatLostItsDatabaseSession()
    throws Exception
  {
    pool( 1, 0 );
    Connection first = pool.getConnection();
    int backend = backend( first );
    Connection other = ConfiguredDataSources.declared( "jdbc/testCore" ).getConnection();
    // The session is killed from a separate, unpooled connection so the pool's only connection is
    // not needed to do it.
    other.createStatement().execute( "select pg_terminate_backend(" + backend + ")" );
    other.close();
    try
    {
      // The terminated session must fail its next query; the empty catch accepts that failure.
      backend( first );
      fail( "a query on a terminated session" );
    }
    catch ( SQLException e )
    {
    }
    // Closing the broken connection must drop it rather than cache it, so the next request opens
    // one with a new pid.
    first.close();

    Connection second = pool.getConnection();
    assertNotEquals( backend, backend( second ) );
    second.close();
  }
}
