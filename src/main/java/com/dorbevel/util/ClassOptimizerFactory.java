package com.dorbevel.util;

import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ApplicationServerTransaction;
import com.dorbevel.server.ejb.DataSourceConnection;
import com.dorbevel.server.ejb.DataSourceConnectionContainer;
import com.dorbevel.server.ejb.DataSourceConnectionFinalize;
import com.dorbevel.sql.DriverManagerConnectionPoolConnection;
import com.dorbevel.sql.DriverManagerConnectionPoolConnectionFinalize;
import com.dorbevel.sql.DriverManagerPooledConnection;
import com.dorbevel.sql.OrionCMTConnection;
import com.dorbevel.sql.OrionCMTDataSource;

import java.sql.SQLException;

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

  /**
   * A new container-managed connection of the data source.
   */
  public OrionCMTConnection getOrionCMTConnection( OrionCMTDataSource source, String username, String password, boolean shareable )
  {
    return new OrionCMTConnection( source, username, password, shareable );
  }

  /**
   * A new connection of the container's data source for the transaction (or none).
   */
  public DataSourceConnection getDataSourceConnectionContainer( DataSourceConnectionContainer container, ApplicationServerTransaction transaction )
    throws SQLException
  {
    return finalize ? new DataSourceConnectionFinalize( container, transaction ) : new DataSourceConnection( container, transaction );
  }
}
