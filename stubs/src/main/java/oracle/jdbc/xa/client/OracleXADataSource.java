/*
 * Stand-in for the vendor JDBC driver's XA data source oracle.jdbc.xa.client.OracleXADataSource.
 * For the URL, user and password it is given it opens a connection through DriverManager (any
 * standard JDBC driver; PostgreSQL here), wraps it as the vendor physical connection
 * (oracle.jdbc.driver.ConnectionWrapper) and hands it out as an XAConnection whose resource is an
 * OracleXAResource.
 */
package oracle.jdbc.xa.client;

import java.io.PrintWriter;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;
import javax.sql.XAConnection;
import javax.sql.XADataSource;

import oracle.jdbc.driver.ConnectionWrapper;

public class OracleXADataSource implements XADataSource, ConnectionPoolDataSource
{
  private String url;

  private String user;

  private String password;

  private PrintWriter logWriter;

  private int loginTimeout;

  /**
   * Declares SQLException, as callers expect of the vendor's data sources; nothing here fails.
   */
  public OracleXADataSource()
    throws SQLException
  {
  }

  public String getURL()
  {
    return url;
  }

  public void setURL( String url )
  {
    this.url = url;
  }

  public String getUser()
  {
    return user;
  }

  public void setUser( String user )
  {
    this.user = user;
  }

  public void setPassword( String password )
  {
    this.password = password;
  }

  public XAConnection getXAConnection()
    throws SQLException
  {
    return getXAConnection( user, password );
  }

  public XAConnection getXAConnection( String user, String password )
    throws SQLException
  {
    return new PhysicalXAConnection( ConnectionWrapper.wrap( DriverManager.getConnection( url, user, password ) ) );
  }

  public PooledConnection getPooledConnection()
    throws SQLException
  {
    return getXAConnection();
  }

  public PooledConnection getPooledConnection( String user, String password )
    throws SQLException
  {
    return getXAConnection( user, password );
  }

  public PrintWriter getLogWriter()
  {
    return logWriter;
  }

  public void setLogWriter( PrintWriter logWriter )
  {
    this.logWriter = logWriter;
  }

  public int getLoginTimeout()
  {
    return loginTimeout;
  }

  public void setLoginTimeout( int seconds )
  {
    loginTimeout = seconds;
  }

  public Logger getParentLogger()
    throws SQLFeatureNotSupportedException
  {
    throw new SQLFeatureNotSupportedException( "no logger" );
  }
}
