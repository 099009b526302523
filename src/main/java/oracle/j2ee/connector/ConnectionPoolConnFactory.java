/*
 * Creates managed connections for a pool, and chooses a reusable one from a set of pooled
 * candidates for the request described by the factory context.
 */
package oracle.j2ee.connector;

import java.util.Set;

import javax.resource.ResourceException;
import javax.resource.spi.ManagedConnection;

public abstract interface ConnectionPoolConnFactory
{
  public abstract ManagedConnection createManagedConnection(ConnectionPoolConnFactoryContext context)
    throws ResourceException;

  public abstract ManagedConnection matchManagedConnections(ConnectionPoolConnFactoryContext context, Set candidates)
    throws ResourceException;
}
