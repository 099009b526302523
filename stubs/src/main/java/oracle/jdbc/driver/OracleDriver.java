/*
 * Stand-in for the vendor JDBC driver class oracle.jdbc.driver.OracleDriver, which data sources
 * name as their driver and use directly (connect). It serves every URL a standard JDBC driver
 * registered with DriverManager serves (PostgreSQL here), and the vendor's thin form
 * jdbc:oracle:thin:@host:port:sid as the PostgreSQL database named sid at host:port: it opens the
 * connection through DriverManager and wraps it as the vendor physical connection. It does not
 * register itself, so DriverManager keeps handing out the standard driver's own connections.
 */
package oracle.jdbc.driver;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class OracleDriver implements Driver
{
  /**
   * The wrapped connection, or null for a URL no registered driver serves.
   */
  public Connection connect( String url, Properties info )
    throws SQLException
  {
    return acceptsURL( url ) ? ConnectionWrapper.wrap( DriverManager.getConnection( standard( url ), info ) ) : null;
  }

  /**
   * The PostgreSQL URL of a thin URL (jdbc:oracle:thin:@host:port:sid); any other URL as it is.
   */
  private static String standard( String url )
  {
    return url.replaceFirst( "^jdbc:oracle:thin:@([^:/]+):(\\d+):(\\w+)$", "jdbc:postgresql://$1:$2/$3" );
  }

  public boolean acceptsURL( String url )
  {
    try
    {
      DriverManager.getDriver( standard( url ) );
      return true;
    }
    catch ( SQLException e )
    {
      return false;
    }
  }

  public DriverPropertyInfo[] getPropertyInfo( String url, Properties info )
    throws SQLException
  {
    return DriverManager.getDriver( standard( url ) ).getPropertyInfo( standard( url ), info );
  }

  /**
   * This stand-in is version 1.0.
   */
  public int getMajorVersion()
  {
    return 1;
  }

  public int getMinorVersion()
  {
    return 0;
  }

  /**
   * Members with no standard counterpart are not supported, so it is not fully compliant.
   */
  public boolean jdbcCompliant()
  {
    return false;
  }

  public Logger getParentLogger()
    throws SQLFeatureNotSupportedException
  {
    throw new SQLFeatureNotSupportedException( "no logger" );
  }
}
