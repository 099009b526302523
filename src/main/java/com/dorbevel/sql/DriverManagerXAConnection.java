package com.dorbevel.sql;

import com.dorbevel.util.SystemUtils;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.XAConnection;
import javax.sql.XADataSource;
import javax.transaction.xa.XAResource;

/**
 * Pooled connection with XA support. Its XAResource is created once in the constructor and
 * returned by every getXAResource call.
 */
public class DriverManagerXAConnection extends DriverManagerPooledConnection implements XAConnection
{
  /**
   * Read once when the class loads. Defaults to true.
   */
  public static final boolean NON_TX_AUTOCOMMIT_DEFAULT =
    SystemUtils.getSystemBoolean("jdbc.nontx.autocommit", true);

  /**
   * Fixed when the class loads, from the same property that sets the superclass's per-instance
   * debug flag.
   */
  public static final boolean DEBUG =
    System.getProperty("transaction.debug", "false").equalsIgnoreCase("true");

  private DriverManagerXADataSource m_xaDataSource;
  private XAResource m_xaResource = null;

  public DriverManagerXAConnection(DriverManagerXADataSource xaDataSource, Connection connection)
      throws SQLException
  {
    super(connection);
    m_xaDataSource = xaDataSource;
    m_xaResource = new DriverManagerXAResource(this);

    if(DEBUG)
    {
      debug("Constructor: begin");
      debug("Constructor: begin---m_xaDataSource = "+m_xaDataSource);
      debug("Constructor: begin---connection = "+connection);
      debug("Constructor: end---Created:: "+this);
      debug("Constructor: end");
    }
  }

  public XAResource getXAResource()
  {
    return m_xaResource;
  }

  public XADataSource getXADataSource()
  {
    return m_xaDataSource;
  }
}
