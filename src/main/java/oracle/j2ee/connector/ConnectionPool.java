/*
 * Contract for a pool of managed connections. init supplies the creating factory, a default
 * factory context, tuning properties and a log writer. createManagedConnection obtains a
 * connection. useConnection marks a candidate chosen from getCandidateSet as in use.
 * connectionClosed and connectionErrorOccurred take a connection back, and destroy releases the
 * pool's connections.
 */
package oracle.j2ee.connector;

import java.io.PrintWriter;
import java.util.Properties;
import java.util.Set;

import javax.resource.ResourceException;
import javax.resource.spi.ApplicationServerInternalException;
import javax.resource.spi.ManagedConnection;

public abstract interface ConnectionPool extends Runnable
{
  public abstract void init(ConnectionPoolConnFactory factory, ConnectionPoolConnFactoryContext factoryContext, Properties properties, boolean reAuthSupported, PrintWriter logWriter)
    throws ApplicationServerInternalException;

  public abstract Set getCandidateSet();

  public abstract ManagedConnection createManagedConnection(ConnectionPoolConnFactoryContext context)
    throws ResourceException;

  public abstract void useConnection(ManagedConnection connection);

  public abstract void connectionErrorOccurred(ManagedConnection connection);

  public abstract void connectionClosed(ManagedConnection connection);

  public abstract void run();

  public abstract void destroy();
}
