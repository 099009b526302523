/*
 * Stand-in for the vendor JDBC driver's oracle.sql.CHAR: a character value, held as a String.
 */
package oracle.sql;

public class CHAR extends Datum
{
  public CHAR( Object value )
  {
    super( value.toString() );
  }
}
