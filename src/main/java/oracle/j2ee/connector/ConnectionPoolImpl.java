/*
 * Pools managed connections in two sets, idle candidates and in-use connections, guarded by the
 * pool's own monitor. init reads the minimum and maximum sizes, the scheme and the wait timeout
 * from properties, then precreates the minimum number of idle connections. Under the fixed and
 * fixed_wait schemes, createManagedConnection enforces the maximum by destroying idle connections,
 * failing, or waiting for a release. connectionClosed returns connections to the idle set or
 * destroys the excess, and both release paths wake any waiting threads. Callers that match a
 * candidate themselves must call useConnection so the totals stay correct.
 */
package oracle.j2ee.connector;

import com.dorbevel.server.ThreadState;

import java.io.PrintWriter;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import javax.resource.ResourceException;
import javax.resource.spi.ApplicationServerInternalException;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ResourceAllocationException;

public class ConnectionPoolImpl
  implements ConnectionPool
{
  private ConnectionPoolConnFactory m_cf;
  private ConnectionPoolConnFactoryContext m_cfContext;
  /**
   * Idle connections available for matching. getCandidateSet returns this live set, so callers
   * must not change it outside the pool's monitor.
   */
  private Set m_candidateSet;
  private Set m_inUseSet;
  private int m_minConnections;
  /**
   * A value of 0 means no limit. createManagedConnection and connectionClosed enforce a limit only
   * when it is positive.
   */
  private int m_maxConnections;
  private int m_scheme;
  /**
   * Held in milliseconds. A value of 0 or less means waiting has no deadline.
   */
  private long m_waitTimeout;
  private PrintWriter m_logWriter;
  public static final int DYNAMIC_SCHEME = 1;
  public static final int FIXED_WAIT_SCHEME = 2;
  public static final int FIXED_SCHEME = 3;

  public void init(ConnectionPoolConnFactory factory, ConnectionPoolConnFactoryContext factoryContext, Properties properties, boolean reAuthSupported, PrintWriter logWriter)
    throws ApplicationServerInternalException
  {
    this.m_cf = factory;
    this.m_cfContext = factoryContext;
    this.m_logWriter = logWriter;
    // Dynamic is used when properties are null or when no scheme property is given.
    this.m_scheme = DYNAMIC_SCHEME;

    if (properties != null)
    {
      String value = properties.getProperty("minConnections");
      if (value == null)
      {
        this.m_minConnections = 0;
      }
      else
      {
        try
        {
          // On a NumberFormatException the field keeps its prior value, which is 0 on a fresh
          // pool.
          this.m_minConnections = Integer.parseInt(value);
          if (this.m_minConnections < 0)
          {
            this.m_minConnections = 0;
            if (this.m_logWriter != null)
              this.m_logWriter.println(new StringBuffer()
                .append("Warning: value for \"minConnections\" property is not a valid number: ")
                .append(value).append(". Default value 0 is used").toString());
          }
        }
        catch (NumberFormatException e)
        {
          if (this.m_logWriter != null) {
            this.m_logWriter.println(new StringBuffer()
              .append("Warning: value for \"minConnections\" property is not a valid number: ")
              .append(value).append(". Default value is used").toString());
          }
        }
      }

      value = properties.getProperty("maxConnections");
      if (value == null)
      {
        this.m_maxConnections = 0;
      }
      else
      {
        try {
          this.m_maxConnections = Integer.parseInt(value);
          if (this.m_maxConnections < 0)
          {
            this.m_maxConnections = 0;
            if (this.m_logWriter != null)
              this.m_logWriter.println(new StringBuffer()
                .append("Warning: value for \"maxConnections\" property is not a valid number: ")
                .append(value).append(". Default value 0 is used").toString());
          }
        }
        catch (NumberFormatException e)
        {
          if (this.m_logWriter != null) {
            this.m_logWriter.println(new StringBuffer()
              .append("Warning: value for \"maxConnections\" property is not a valid number: ")
              .append(value).append(". Default value is used").toString());
          }
        }
      }

      // For example, min 5 and max 2 gives max 5. An absent max (0, meaning unlimited) with min 5
      // also becomes 5, so setting a positive min caps the pool.
      if (this.m_maxConnections < this.m_minConnections)
      {
        this.m_maxConnections = this.m_minConnections;
        if (this.m_logWriter != null) {
          this.m_logWriter.println("Warning: value for \"maxConnections\" property is smaller than value for \"minConnections\" property. Setting maxConnections value to be the same as minConnections.");
        }
      }

      value = properties.getProperty("scheme");
      if (value != null)
      {
        if (value.equalsIgnoreCase("fixed_wait")) {
          this.m_scheme = FIXED_WAIT_SCHEME;
        } else if (value.equalsIgnoreCase("fixed")) {
          this.m_scheme = FIXED_SCHEME;
        } else {
          // Any unrecognized scheme silently falls back to dynamic.
          this.m_scheme = DYNAMIC_SCHEME;
        }

      }

      value = properties.getProperty("waitTimeout");
      if (value == null)
      {
        this.m_waitTimeout = 0L;
      }
      else
      {
        try
        {
          // The property is given in seconds, so "30" becomes 30000 ms. A negative value behaves
          // like no timeout, because every check requires a value above 0.
          this.m_waitTimeout = (Integer.parseInt(value) * 1000);
        } catch (NumberFormatException e) {
          if (this.m_logWriter != null)
            this.m_logWriter.println(new StringBuffer()
              .append("Warning: value for \"waitTimeout\" property is not a valid number: ")
              .append(value).append(". Default value is used").toString());
        }
      }
    }
    this.m_candidateSet = new HashSet();
    this.m_inUseSet = new HashSet();
    // Precreated connections use the init-time context. A failed creation is only logged, so the
    // pool may start with fewer than minConnections.
    for (int i = 0; i < this.m_minConnections; i++)
      try
      {
        ManagedConnection connection = this.m_cf.createManagedConnection(this.m_cfContext);
        this.m_candidateSet.add(connection);
      }
      catch (ResourceException e)
      {
        logResourceException(e, "Unable to precreate a connection. Please note that OC4J is unable to precreate connections that requires JNDI lookup in the process. ");
      }
  }

  public Set getCandidateSet()
  {
    return this.m_candidateSet;
  }

  /**
   * Moves a connection that the caller matched from the candidate set into the in-use set, keeping
   * it counted against the maximum.
   */
  public void useConnection(ManagedConnection connection) {
    synchronized (this) {
      this.m_candidateSet.remove(connection);
      this.m_inUseSet.add(connection);
    }
  }

  public ManagedConnection createManagedConnection(ConnectionPoolConnFactoryContext context)
    throws ResourceException
  {
    ManagedConnection connection = null;

    synchronized (this)
    {
      // The dynamic scheme, or a maximum of 0, never blocks or fails here; creation then always
      // proceeds.
      if ((this.m_maxConnections > 0) && (this.m_scheme != DYNAMIC_SCHEME)) {
        // at the limit: drop idle connections first, otherwise fail (fixed) or wait for a release (fixed_wait)
        while (this.m_candidateSet.size() + this.m_inUseSet.size() >= this.m_maxConnections)
        {
          if (this.m_candidateSet.isEmpty())
          {
            // The fixed scheme fails at once when the pool is full and no idle connection can be
            // sacrificed.
            if (this.m_scheme == FIXED_SCHEME) {
              throw new ResourceAllocationException("Unable to allocate new connection - maximum number of connection reached");
            }

            long waitTime = 0L;
            // The deadline is stored per thread. Without a ThreadState there is nowhere to keep
            // it, so fixed_wait cannot be honored.
            ThreadState threadState = ThreadState.getCurrentState();
            if (threadState == null) {
              throw new ResourceAllocationException("Unable to allocate new connection - maximum number of connection reached and FIXED_WAIT scheme is not supported");
            }

            // A new deadline is set only if the stored one has passed (0 counts as passed), so
            // repeated waits within one request share one deadline. For example, a 30000 ms
            // timeout at t=1000 gives an end of 31000, and a wake-up at 11000 leaves 20000 more.
            if ((this.m_waitTimeout > 0L) && (threadState.waitEndTime < System.currentTimeMillis())) {
              threadState.waitEndTime = (System.currentTimeMillis() + this.m_waitTimeout);
            }
            if (this.m_waitTimeout > 0L) {
              waitTime = threadState.waitEndTime - System.currentTimeMillis();
            }

            try
            {
              // wait releases the monitor so that connectionClosed and connectionErrorOccurred can
              // run and notify. A waitTime of 0 waits until notified, with no timeout.
              wait(waitTime);
            } catch (InterruptedException e) {
              // An interrupt keeps the thread's interrupt status and fails the allocation.
              Thread.currentThread().interrupt();
              throw new ResourceAllocationException("Unable to allocate new connection - interrupted while waiting for a connection");
            }

            if (this.m_waitTimeout > 0L && System.currentTimeMillis() >= threadState.waitEndTime) {
              throw new ResourceAllocationException("Unable to allocate new connection - maximum number of connection reached and timeout waiting for a connection");
            }

            // After waking, an idle connection is reused if the factory matches one. Otherwise the
            // loop rechecks the limit, and now that the idle set is non-empty it may destroy an
            // idle connection to make room.
            if (!this.m_candidateSet.isEmpty())
            {
              connection = this.m_cf.matchManagedConnections(context, this.m_candidateSet);
              if (connection != null)
              {
                useConnection(connection);
                // The deadline is cleared so that this thread's next request starts a fresh
                // timeout.
                threadState.waitEndTime = 0L;
                return connection;
              }
            }
          }
          else
          {
            // Idle connections are destroyed rather than reused when over the limit. For example,
            // with max 3, one in use and two idle, one idle connection is destroyed, leaving a
            // total of 2, and a new one is created.
            Iterator iterator = this.m_candidateSet.iterator();
            if (iterator.hasNext())
            {
              connection = (ManagedConnection)iterator.next();
              this.m_candidateSet.remove(connection);

              try
              {
                connection.destroy();
              }
              catch (ResourceException e)
              {
                logResourceException(e, "Error while trying to destroy a connection");
              }
            }
          }
        }

      }

      // A new connection goes straight into the in-use set, never into the idle set. If the
      // factory throws, nothing is added.
      connection = this.m_cf.createManagedConnection(context);
      this.m_inUseSet.add(connection);

      if (this.m_scheme == FIXED_WAIT_SCHEME) {
        ThreadState threadState = ThreadState.getCurrentState();
        if (threadState != null) {
          threadState.waitEndTime = 0L;
        }
      }
      return connection;
    }
  }

  /**
   * A failed connection leaves the in-use set and is not returned to the idle set or destroyed
   * here. Waiters are notified because the total dropped.
   */
  public void connectionErrorOccurred(ManagedConnection connection)
  {
    synchronized (this) {
      this.m_inUseSet.remove(connection);
      notifyAll();
    }
  }

  public void connectionClosed(ManagedConnection connection)
  {
    synchronized (this) {
      this.m_inUseSet.remove(connection);

      // The limit is applied under any scheme. For example, under dynamic with max 3, four in use
      // and none idle, the closed connection leaves 3 counted, which is not below 3, so it is
      // destroyed. With two in use and one idle, it leaves 2 and is kept.
      if (this.m_maxConnections > 0) {
        if (this.m_inUseSet.size() + this.m_candidateSet.size() < this.m_maxConnections)
          this.m_candidateSet.add(connection);
        else
          try {
            connection.destroy();
          } catch (ResourceException e) {
            logResourceException(e, "Error while trying to destroy a connection");
          }
      }
      else this.m_candidateSet.add(connection);

      // Wakes fixed_wait threads blocked in createManagedConnection, whether the connection was
      // kept or destroyed.
      notifyAll();
    }
  }

  /**
   * The Runnable entry point performs no work.
   */
  public void run()
  {
  }

  public void destroy()
  {
    // Only idle connections are destroyed and cleared. Connections still in use remain in the
    // in-use set untouched.
    synchronized (this) {
      Iterator iterator = this.m_candidateSet.iterator();
      while (iterator.hasNext()) {
        try {
          ((ManagedConnection)iterator.next()).destroy();
        } catch (ResourceException e) {
          logResourceException(e, "Error while trying to destroy a connection");
        }
      }

      this.m_candidateSet.clear();
    }
  }

  private void logResourceException(ResourceException exception, String message)
  {
    // Without a log writer, errors are dropped silently. Otherwise it writes a timestamp, the
    // message, then the linked exception's message and stack trace if one exists, or else the
    // exception's own.
    if (this.m_logWriter == null) {
      return;
    }
    this.m_logWriter.println();
    this.m_logWriter.println(new StringBuffer().append("Error occurred at ").append(new Date(System.currentTimeMillis())).toString());
    this.m_logWriter.println(message);
    if (exception.getLinkedException() != null) {
      this.m_logWriter.println(exception.getLinkedException().getMessage());
      exception.getLinkedException().printStackTrace(this.m_logWriter);
    } else {
      this.m_logWriter.println(exception.getMessage());
      exception.printStackTrace(this.m_logWriter);
    }
  }
}
