/*
 * Holds the settings for one named data source and hands out DataSourceConnection wrappers for it.
 * The settings are the source itself, the isolation level and whether to apply it, the schema, the
 * logger and the owning server. getLocalConnection delegates creation to the ClassOptimizerFactory
 * instance and turns an SQLException into a logged, unchecked EJBException; getConnection converts
 * that further into a remote exception. DataSourceConnection reads source, server, DEBUG and the
 * isolation getters directly.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.ejb.database.DatabaseSchema;
import com.dorbevel.server.rmi.OrionRemoteException;
import com.dorbevel.sql.OrionCMTDataSource;
import com.dorbevel.util.ClassOptimizerFactory;
import com.dorbevel.util.LogEvent;
import com.dorbevel.util.Logger;
import com.dorbevel.util.SystemUtils;

import java.rmi.RemoteException;
import java.sql.SQLException;

import javax.ejb.EJBException;

public class DataSourceConnectionContainer
{
  /**
   * When this property is set to true, each connection handed out on a
   * datasource records the stack trace of its creation. If such a connection
   * is finalized without having been closed, the stack trace is printed on
   * System.err.
   */
  public static final boolean DEBUG =
    SystemUtils.getSystemBoolean
      ( "jdbc.connection.debug", false );

  /**
   *  Name of the DataSource
   */
  private String name;

  /**
   *  Source of DataSources which this class links to the application layer.
   */
  public OrionCMTDataSource source;

  /**
   *  For failed events (errors opening the DataSource).
   */
  private Logger logger;

  protected ApplicationServer server;

  private DatabaseSchema schema;

  /**
   * Connections apply this level only when isolationSet is true, which defaults to false and is
   * changed only through setIsolationSet.
   */
  private int isolationLevel;

  private boolean isolationSet=false;
  private boolean JTADebug=false;

/**
 *  Constructor
 */

public DataSourceConnectionContainer (ApplicationServer server,
                                      String name,
                                      int isolationLevel,
                                      OrionCMTDataSource source,
                                      Logger logger)
{
  // The same transaction.debug property that DataSourceConnection reads.
  if ("true".equalsIgnoreCase(System.getProperty("transaction.debug")))
  {
    JTADebug=true;
  }
  if (JTADebug) {
    debug("Constructor(): begin");
  }
  this.name = name;
  this.server = server;
  this.isolationLevel=isolationLevel;
  this.source = source;
  this.logger = logger;
  if (JTADebug) {
    debug("Constructor(): end"+"--this.name = "+ this.name);
    debug("Constructor(): end"+"--this.isolationLevel = "+ this.isolationLevel);
    debug("Constructor(): end"+"--this.source = "+ this.source);
    debug("Constructor(): end");
  }
}

public int getIsolationLevel() {
  return isolationLevel;
}

/**
 * This answer decides which statement cache the container's connections use.
 */
public boolean isOracleDatabase() {
  return source.isOracleDriver();
}

public boolean isDB2Database()  {
  return source.isDB2Driver();
}

public String getName ()
{
  return name;
}

/**
 * An EJBException from local creation is converted into an OrionRemoteException that keeps its
 * message and underlying cause.
 */
public DataSourceConnection getConnection ()
  throws RemoteException
{
  try {
    return getLocalConnection();
  } catch (EJBException e) {
    throw new OrionRemoteException(e.getMessage(), e.getCausedByException());
  }
}

public DataSourceConnection getLocalConnection() {
  if (JTADebug) {
    debug("getLocalConnection(): begin");
  }
  try {
    return
      ClassOptimizerFactory
        .getInstance()
        .getDataSourceConnectionContainer(this, null);
  } catch (SQLException e) {
    // The error is logged only when a logger was supplied, but it is always rethrown unchecked
    // with the SQLException as its cause.
    if (logger!=null)
      logger.log(new LogEvent ("SQL Error opening DataSource: ", e));

    EJBException re = new EJBException ("SQL Error opening DataSource: " + e.getMessage(),
                                        e);
    throw re;
  } finally {
    if (JTADebug) {
      debug("getLocalConnection(): end");
    }
  }
}

public String toString ()
{
  return name;
}

public void setDatabaseSchema(DatabaseSchema schema) {
  this.schema=schema;
}

public DatabaseSchema getDatabaseSchema() {
  return schema;
}
public synchronized void removeUnusedCache(boolean all) {

}
public void setIsolationSet(boolean isolationSet) {
  this.isolationSet=isolationSet;
}
public boolean getIsolationSet() {
  return this.isolationSet;
}
protected void debug(String msg) {
  System.out.println("Thr["+ ThreadState.getCurrentState().toString() +
          "]-DataSourceConnectionContainer."+msg);
}
}
