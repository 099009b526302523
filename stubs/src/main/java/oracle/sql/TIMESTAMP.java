/*
 * Stand-in for the vendor JDBC driver's oracle.sql.TIMESTAMP: a timestamp, held as the Timestamp
 * of its instant.
 */
package oracle.sql;

public class TIMESTAMP extends Datum
{
  /**
   * Takes a java.util.Date (java.sql.Date, Time, Timestamp).
   */
  public TIMESTAMP( Object value )
  {
    super( timestamp( value ) );
  }
}
