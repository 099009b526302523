/*
 * Stand-in for the vendor JDBC driver's oracle.jdbc.pool.OracleXAConnectionCacheImpl: the
 * connection cache over an XA data source, itself an XADataSource whose XA connections come
 * straight from that source (the container pools those itself).
 */
package oracle.jdbc.pool;

import java.sql.SQLException;

import javax.sql.XAConnection;
import javax.sql.XADataSource;

import oracle.jdbc.xa.client.OracleXADataSource;

public class OracleXAConnectionCacheImpl extends OracleConnectionCacheImpl implements XADataSource
{
  public OracleXAConnectionCacheImpl( OracleXADataSource source )
  {
    super( source );
  }

  public XAConnection getXAConnection()
    throws SQLException
  {
    return ( (XADataSource)source ).getXAConnection();
  }

  public XAConnection getXAConnection( String user, String password )
    throws SQLException
  {
    return ( (XADataSource)source ).getXAConnection( user, password );
  }
}
