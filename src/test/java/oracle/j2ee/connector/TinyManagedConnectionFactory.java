/*
 * Implements a resource adapter with no backing resource. createManagedConnection returns a fresh
 * Connection on each call, and matching takes the first candidate from the set's iterator. The
 * connection factory handed out is the connection manager itself.
 */
package oracle.j2ee.connector;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Set;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.LocalTransaction;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.ManagedConnectionMetaData;
import javax.security.auth.Subject;
import javax.transaction.xa.XAResource;

/**
 * A resource adapter with nothing behind it, for the tests: its connections only note whether they
 * were destroyed; any idle connection matches a request.
 */
public class TinyManagedConnectionFactory
  implements ManagedConnectionFactory
{
  private PrintWriter logWriter;

  /**
   * Returns the manager as the connection factory, with no wrapper around it.
   */
  public Object createConnectionFactory( ConnectionManager manager )
  {
    return manager;
  }

  /**
   * Use without a connection manager is refused.
   */
  public Object createConnectionFactory()
    throws ResourceException
  {
    throw new NotSupportedException( "only managed" );
  }

  public ManagedConnection createManagedConnection( Subject subject, ConnectionRequestInfo info )
  {
    return new Connection();
  }

  /**
   * Takes whatever the iterator yields first and ignores subject and request info. An empty set
   * gives null, the JCA signal that nothing matched.
   */
  public ManagedConnection matchManagedConnections( Set candidates, Subject subject, ConnectionRequestInfo info )
  {
    Iterator i = candidates.iterator();
    return i.hasNext() ? (ManagedConnection) i.next() : null;
  }

  /**
   * The log writer is only stored and returned; nothing in this class writes to it.
   */
  public void setLogWriter( PrintWriter logWriter )
  {
    this.logWriter = logWriter;
  }

  public PrintWriter getLogWriter()
  {
    return logWriter;
  }

  /**
   * The connection handle and the managed connection are the same object.
   */
  public static class Connection
    implements ManagedConnection
  {
    /**
     * Set by destroy and read by the pool tests to see whether the pool discarded this connection.
     */
    boolean destroyed;

    public Object getConnection( Subject subject, ConnectionRequestInfo info )
    {
      return this;
    }

    public void destroy()
    {
      destroyed = true;
    }

    /**
     * cleanup and the listener methods do nothing, so no connection events reach the pool from
     * these connections.
     */
    public void cleanup()
    {
    }

    public void associateConnection( Object connection )
    {
    }

    public void addConnectionEventListener( ConnectionEventListener listener )
    {
    }

    public void removeConnectionEventListener( ConnectionEventListener listener )
    {
    }

    /**
     * Transactions and metadata are unsupported; each of these three methods throws
     * NotSupportedException.
     */
    public XAResource getXAResource()
      throws ResourceException
    {
      throw new NotSupportedException( "no XA" );
    }

    public LocalTransaction getLocalTransaction()
      throws ResourceException
    {
      throw new NotSupportedException( "no local transactions" );
    }

    public ManagedConnectionMetaData getMetaData()
      throws ResourceException
    {
      throw new NotSupportedException( "no metadata" );
    }

    public void setLogWriter( PrintWriter out )
    {
    }

    public PrintWriter getLogWriter()
    {
      return null;
    }
  }
}
