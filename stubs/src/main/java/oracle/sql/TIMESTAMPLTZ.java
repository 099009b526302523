/*
 * Stand-in for the vendor JDBC driver's oracle.sql.TIMESTAMPLTZ: a timestamp with local time zone, held as the Timestamp
 * of its instant.
 */
package oracle.sql;

public class TIMESTAMPLTZ extends Datum
{
  /**
   * Takes a java.util.Date (java.sql.Date, Time, Timestamp).
   */
  public TIMESTAMPLTZ( Object value )
  {
    super( timestamp( value ) );
  }
}
