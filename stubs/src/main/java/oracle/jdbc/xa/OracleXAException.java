/*
 * Stand-in for the vendor JDBC driver's oracle.jdbc.xa.OracleXAException: an XA failure that
 * carries the database's result code of a two-phase operation. The code holds the XA error in its
 * low 16 bits and the database's own error number above them.
 */
package oracle.jdbc.xa;

import javax.transaction.xa.XAException;

public class OracleXAException extends XAException
{
  private final int error;

  public OracleXAException( int error )
  {
    super( XAException.XAER_RMERR );
    this.error = error;
  }

  /**
   * The XA error of the code.
   */
  public int getOracleError()
  {
    return error & 0xFFFF;
  }

  /**
   * The database's own error number of the code.
   */
  public int getOracleSQLError()
  {
    return error >>> 16;
  }
}
