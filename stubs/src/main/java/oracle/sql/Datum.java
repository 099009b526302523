/*
 * Stand-in for the vendor JDBC driver's oracle.sql.Datum, the base of its SQL value types. Here a
 * datum holds the standard JDBC value it stands for (BigDecimal, String, Timestamp, byte[], Blob,
 * ...), which toJdbc gives back; each subclass turns what it is given into that value.
 */
package oracle.sql;

import java.sql.Timestamp;

public abstract class Datum
{
  private final Object value;

  protected Datum( Object value )
  {
    this.value = value;
  }

  /**
   * The standard JDBC value, as a driver would bind it with setObject.
   */
  public Object toJdbc()
  {
    return value;
  }

  /**
   * A java.util.Date (java.sql.Date, Time, Timestamp) as a Timestamp; a Timestamp is kept as it is.
   */
  static Timestamp timestamp( Object value )
  {
    if ( value instanceof Timestamp )
    {
      return (Timestamp)value;
    }
    return new Timestamp( ( (java.util.Date)value ).getTime() );
  }
}
