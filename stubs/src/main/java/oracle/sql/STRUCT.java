/*
 * Stand-in for the vendor JDBC driver's oracle.sql.STRUCT: an object type value, held as the driver's java.sql.Struct.
 */
package oracle.sql;

import java.sql.Struct;

public class STRUCT extends Datum
{
  public STRUCT( Object value )
  {
    super( (Struct)value );
  }
}
