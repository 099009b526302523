/*
 * Stand-in for the vendor JDBC driver's XA resource base oracle.jdbc.xa.OracleXAResource: the
 * resource of one physical connection, of which the transaction code reads the connection and the
 * database link. The branch work is done by oracle.jdbc.xa.client.OracleXAResource.
 */
package oracle.jdbc.xa;

import java.sql.Connection;
import java.sql.SQLException;

import javax.transaction.xa.XAResource;

public abstract class OracleXAResource implements XAResource
{
  private final Connection connection;

  protected OracleXAResource( Connection connection )
  {
    this.connection = connection;
  }

  /**
   * The physical connection the branches run on.
   */
  public Connection getConnection()
  {
    return connection;
  }

  /**
   * The name branches on one database are grouped by: the URL of the database the connection
   * goes to.
   */
  public String getDBLink()
    throws SQLException
  {
    return connection.getMetaData().getURL();
  }
}
