/*
 * Stand-in for the vendor JDBC driver's oracle.sql.REF: a reference to an object, held as the driver's java.sql.Ref.
 */
package oracle.sql;

import java.sql.Ref;

public class REF extends Datum
{
  public REF( Object value )
  {
    super( (Ref)value );
  }
}
