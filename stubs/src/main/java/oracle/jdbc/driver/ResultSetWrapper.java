/*
 * Part of the stand-in for the vendor JDBC driver (oracle.jdbc.driver): the vendor driver's result
 * set, an OracleResultSet, over a standard JDBC result set. Its vendor members are the value-type
 * getters and updaters JdbcWrapper does for all wrappers.
 */
package oracle.jdbc.driver;

import java.sql.ResultSet;

import oracle.jdbc.OracleResultSet;

final class ResultSetWrapper extends JdbcWrapper
{
  /**
   * The statement the result set came from (or the result set, for a cursor read from it).
   */
  private final JdbcWrapper owner;

  ResultSetWrapper( JdbcWrapper owner, ResultSet resultSet )
  {
    super( resultSet, OracleResultSet.class );
    this.owner = owner;
  }

  ConnectionWrapper connection()
  {
    return owner.connection();
  }

  /**
   * getStatement gives the owner's proxy; a cursor read with getObject is wrapped.
   */
  Object result( Object value )
  {
    return value == owner.target ? owner.proxy
      : value instanceof ResultSet ? new ResultSetWrapper( this, (ResultSet)value ).proxy : value;
  }
}
