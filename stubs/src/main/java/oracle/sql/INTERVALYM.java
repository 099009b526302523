/*
 * Stand-in for the vendor JDBC driver's oracle.sql.INTERVALYM: an interval of years and months, held as whatever
 * object the standard JDBC driver gives for it (getObject).
 */
package oracle.sql;

public class INTERVALYM extends Datum
{
  public INTERVALYM( Object value )
  {
    super( value );
  }
}
