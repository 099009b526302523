/*
 * Stand-in for the vendor JDBC driver's oracle.sql.BFILE: a locator of a file on the server, held as whatever
 * object the standard JDBC driver gives for it (getObject).
 */
package oracle.sql;

public class BFILE extends Datum
{
  public BFILE( Object value )
  {
    super( value );
  }
}
