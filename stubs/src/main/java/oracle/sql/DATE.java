/*
 * Stand-in for the vendor JDBC driver's oracle.sql.DATE: a date with a time of day to the second,
 * held as a Timestamp without fractional seconds.
 */
package oracle.sql;

import java.sql.Timestamp;

public class DATE extends Datum
{
  /**
   * Takes a java.util.Date (java.sql.Date, Time, Timestamp); fractions of a second are dropped.
   */
  public DATE( Object value )
  {
    super( toSeconds( timestamp( value ) ) );
  }

  private static Timestamp toSeconds( Timestamp timestamp )
  {
    Timestamp seconds = new Timestamp( timestamp.getTime() );
    seconds.setNanos( 0 );
    return seconds;
  }
}
