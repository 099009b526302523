/*
 * Stand-in for the vendor JDBC driver's oracle.sql.ROWID: the address of a row, held as whatever
 * object the standard JDBC driver gives for it (getObject).
 */
package oracle.sql;

public class ROWID extends Datum
{
  public ROWID( Object value )
  {
    super( value );
  }
}
