/*
 * Stand-in for the vendor JDBC driver's oracle.sql.NUMBER: an SQL number, held as a BigDecimal.
 */
package oracle.sql;

import java.math.BigDecimal;

public class NUMBER extends Datum
{
  /**
   * Takes a Number or a numeric string.
   */
  public NUMBER( Object value )
  {
    super( value instanceof BigDecimal ? value : new BigDecimal( value.toString() ) );
  }
}
