/*
 * Stand-in for the vendor JDBC driver's oracle.sql.RAW: binary data, held as a byte[].
 */
package oracle.sql;

public class RAW extends Datum
{
  public RAW( Object value )
  {
    super( (byte[])value );
  }
}
