/*
 * Stand-in for the vendor JDBC driver's oracle.sql.TIMESTAMPTZ: a timestamp with time zone, held as the Timestamp
 * of its instant.
 */
package oracle.sql;

public class TIMESTAMPTZ extends Datum
{
  /**
   * Takes a java.util.Date (java.sql.Date, Time, Timestamp).
   */
  public TIMESTAMPTZ( Object value )
  {
    super( timestamp( value ) );
  }
}
