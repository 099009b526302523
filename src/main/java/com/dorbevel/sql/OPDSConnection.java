/*
 * Groups a PooledConnection, a Connection and a PooledConnectionUsage into one mutable holder, so
 * they can be passed around as a single object.
 */
package com.dorbevel.sql;

import java.sql.Connection;

import javax.sql.PooledConnection;

public class OPDSConnection {
  /**
   * The field initialisers are overwritten by the constructor, which is the only constructor.
   */
  private PooledConnection m_pooledConnection = null;
  private Connection m_connection = null;
  private PooledConnectionUsage m_pooledConnectionUsage = null;

  /**
   * Stores the three arguments exactly as given, with no null checks and no check that they relate
   * to one another. Each setter later replaces one field without touching the other two.
   */
  public OPDSConnection(
    PooledConnection pooledConnection,
    Connection connection,
    PooledConnectionUsage pooledConnectionUsage) {
    m_pooledConnection = pooledConnection;
    m_connection = connection;
    m_pooledConnectionUsage = pooledConnectionUsage;
  }

  public PooledConnection getPooledConnection() {
    return m_pooledConnection;
  }

  public void setPooledConnection(PooledConnection pooledConnection) {
    m_pooledConnection = pooledConnection;
  }

  public Connection getConnection() {
    return m_connection;
  }

  public void setConnection(Connection connection) {
    m_connection = connection;
  }

  public PooledConnectionUsage getPooledConnectionUsage() {
    return m_pooledConnectionUsage;
  }

  public void setPooledConnectionUsage(PooledConnectionUsage pooledConnectionUsage) {
    m_pooledConnectionUsage = pooledConnectionUsage;
  }

}
