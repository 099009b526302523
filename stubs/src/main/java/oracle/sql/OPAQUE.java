/*
 * Stand-in for the vendor JDBC driver's oracle.sql.OPAQUE: a value of a type the driver knows no Java class for, held as whatever
 * object the standard JDBC driver gives for it (getObject).
 */
package oracle.sql;

public class OPAQUE extends Datum
{
  public OPAQUE( Object value )
  {
    super( value );
  }
}
