package com.dorbevel.util;

import com.dorbevel.server.ApplicationServer;
import com.dorbevel.sql.DriverManagerConnectionPoolConnection;
import com.dorbevel.sql.DriverManagerConnectionPoolConnectionFinalize;
import com.dorbevel.sql.DriverManagerPooledConnection;

/**
 * Makes the objects of the server's connection classes, choosing between the plain class and its
 * Finalize subclass, which reports (and closes) an object the application lost without closing.
 * Finalizers cost the garbage collector, so the Finalize classes are used only while the
 * server's monitoring (dms.gate) is on.
 */
public class ClassOptimizerFactory
{
  private static final ClassOptimizerFactory instance = new ClassOptimizerFactory();

  private final boolean finalize = ApplicationServer.DMS_GATE;

  public static ClassOptimizerFactory getInstance()
  {
    return instance;
  }

  /**
   * A new logical handle for the pooled connection's physical connection.
   */
  public DriverManagerConnectionPoolConnection getDriverManagerConnectionPoolConnection( DriverManagerPooledConnection pooledConnection )
  {
    return finalize ? new DriverManagerConnectionPoolConnectionFinalize( pooledConnection ) : new DriverManagerConnectionPoolConnection( pooledConnection );
  }
}
