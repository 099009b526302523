/*
 * When ApplicationServer.DMS_GATE is on and the connection was never closed, the finalizer prints
 * a warning and the creation stack trace, if DEBUG captured one. It then closes the connection
 * with rollback.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ApplicationServerTransaction;

import java.sql.SQLException;

/**
  * A DataSourceConnection that reports and closes itself when it is
  * finalized while still open.
  */
public class DataSourceConnectionFinalize extends DataSourceConnection
{
public DataSourceConnectionFinalize (DataSourceConnectionContainer container,
                                ApplicationServerTransaction transaction)
   throws SQLException
{
   super(container,transaction);
}

protected void finalize()
{
  if (ApplicationServer.DMS_GATE&&!(super.isClosedAccessor())) {
    if (JTADebug) {
      debug("finalize(): begin"+"---this:: "+this+"  is NOT Closed");
    }
    System.err.println ("DataSourceConnection was not closed!");
    if (stackTrace!=null) {
      stackTrace.printStackTrace();
    }
    // Closing with rollback means unfinished work is rolled back, or the thread's transaction is
    // marked rollback-only.
    super.close(true);
    if (JTADebug) {
      debug("finalize(): end");
    }
  }
}
}
