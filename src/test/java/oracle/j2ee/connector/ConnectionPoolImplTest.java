/*
 * Drives ConnectionPoolImpl, limited to two connections from TinyManagedConnectionFactory, through
 * a factory that delegates creation and matching to the adapter held in the context. Where a third
 * request must block, it runs on a second thread so the test thread can watch it wait and then
 * release a connection or let it time out.
 */
package oracle.j2ee.connector;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.resource.ResourceException;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ResourceAllocationException;

import org.junit.After;
import org.junit.Test;

/**
 * The pool of a resource adapter's connections: up to maxConnections, then failing (fixed) or
 * waiting for a connection to come back (fixed_wait).
 */
public class ConnectionPoolImplTest
{
  private final TinyManagedConnectionFactory adapter = new TinyManagedConnectionFactory();
  private final ConnectionPoolConnFactoryContext context = new ConnectionPoolConnFactoryContext( adapter, null, null, null );
  private final ExecutorService other = Executors.newSingleThreadExecutor();

  /**
   * As the connection manager does: the adapter makes and matches the connections.
   */
  private final ConnectionPoolConnFactory factory = new ConnectionPoolConnFactory()
  {
    public ManagedConnection createManagedConnection( ConnectionPoolConnFactoryContext context )
      throws ResourceException
    {
      return context.getManagedConnectionFactory().createManagedConnection( context.getSubject(), context.getConnectionRequestInfo() );
    }

    public ManagedConnection matchManagedConnections( ConnectionPoolConnFactoryContext context, Set candidates )
      throws ResourceException
    {
      return context.getManagedConnectionFactory().matchManagedConnections( candidates, context.getSubject(), context.getConnectionRequestInfo() );
    }
  };

  @After
  public void stopThread()
  {
    other.shutdownNow();
  }

  /**
   * Every pool allows two connections, and the scheme decides what happens at that limit.
   * waitTimeout, when given, bounds the wait in seconds, as the last test's timing shows.
   */
  private ConnectionPool pool( String scheme, String waitTimeout ) throws Exception
  {
    Properties properties = new Properties();
    properties.setProperty( "maxConnections", "2" );
    properties.setProperty( "scheme", scheme );
    if ( waitTimeout != null )
      properties.setProperty( "waitTimeout", waitTimeout );
    ConnectionPool pool = new ConnectionPoolImpl();
    pool.init( factory, context, properties, false, null );
    return pool;
  }

  @Test
  public void theFixedSchemeFailsAtTheMaximumAndReplacesAnIdleConnection() throws Exception
  {
    ConnectionPool pool = pool( "fixed", null );
    ManagedConnection first = pool.createManagedConnection( context );
    pool.createManagedConnection( context );
    try
    {
      pool.createManagedConnection( context );
      fail( "a third connection beyond the maximum of 2" );
    }
    catch ( ResourceAllocationException expected )
    {
    }

    // Closing makes first an idle candidate. A further create at the maximum then destroys it to
    // make room for a new connection instead of failing.
    pool.connectionClosed( first );
    assertTrue( pool.getCandidateSet().contains( first ) );
    assertNotNull( pool.createManagedConnection( context ) );
    assertTrue( "the idle connection made room", ( (TinyManagedConnectionFactory.Connection) first ).destroyed );
  }

  @Test
  public void theFixedWaitSchemeWithoutTimeoutHandsOnAReleasedConnection() throws Exception
  {
    final ConnectionPool pool = pool( "fixed_wait", null );
    ManagedConnection first = pool.createManagedConnection( context );
    pool.createManagedConnection( context );

    // The third request runs on the worker because, with fixed_wait and no timeout, it blocks
    // until a connection is released.
    Future waiter = other.submit( () -> pool.createManagedConnection( context ) );
    // The pause gives the worker time to reach the wait, so the assertion shows it has not
    // returned.
    Thread.sleep( 200 );
    assertFalse( "waits while the pool is full", waiter.isDone() );

    pool.connectionClosed( first );
    // The released connection itself is handed to the waiting request.
    assertSame( first, waiter.get( 10, TimeUnit.SECONDS ) );
  }

  @Test
  public void theFixedWaitSchemeGivesUpAfterTheWaitTimeout() throws Exception
  {
    final ConnectionPool pool = pool( "fixed_wait", "1" );
    pool.createManagedConnection( context );
    pool.createManagedConnection( context );

    long start = System.currentTimeMillis();
    Future waiter = other.submit( () -> pool.createManagedConnection( context ) );
    try
    {
      waiter.get( 10, TimeUnit.SECONDS );
      fail( "a connection beyond the maximum" );
    }
    catch ( java.util.concurrent.ExecutionException e )
    {
      assertTrue( e.getCause() instanceof ResourceAllocationException );
    }
    // The elapsed time shows the request waited out the one-second timeout before failing.
    assertTrue( System.currentTimeMillis() - start >= 1000 );
  }
}
