/*
 * Stand-in for the vendor JDBC driver's oracle.sql.ARRAY: an SQL array, held as the driver's java.sql.Array.
 */
package oracle.sql;

import java.sql.Array;

public class ARRAY extends Datum
{
  public ARRAY( Object value )
  {
    super( (Array)value );
  }
}
