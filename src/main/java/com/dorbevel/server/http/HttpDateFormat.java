package com.dorbevel.server.http;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.util.Locale;

/**
 * The date the HTTP code writes into its headers. A housekeeping task calls updateCurrentTime about
 * once a second, so a response copies the ready "Date: ...\r\n" line instead of formatting the
 * clock itself.
 */
public class HttpDateFormat
{
  private static final DateTimeFormatter HTTP_DATE = DateTimeFormatter.ofPattern( "EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US ).withZone( ZoneOffset.UTC );

  /**
   * The form of a cookie's Expires attribute: "Tue, 15-Nov-1994 08:12:31 GMT".
   */
  private static final DateTimeFormatter COOKIE_DATE = DateTimeFormatter.ofPattern( "EEE, dd-MMM-yyyy HH:mm:ss 'GMT'", Locale.US ).withZone( ZoneOffset.UTC );

  /**
   * The two older forms a client may still send in If-Modified-Since: RFC 850
   * ("Tuesday, 15-Nov-94 08:12:31 GMT") and asctime ("Tue Nov 15 08:12:31 1994").
   */
  private static final DateTimeFormatter RFC850_DATE = new DateTimeFormatterBuilder().appendPattern( "EEEE, dd-MMM-" ).appendValueReduced( ChronoField.YEAR, 2, 2, 1970 ).appendPattern( " HH:mm:ss 'GMT'" ).toFormatter( Locale.US ).withZone( ZoneOffset.UTC );
  private static final DateTimeFormatter ASCTIME_DATE = DateTimeFormatter.ofPattern( "EEE MMM ppd HH:mm:ss yyyy", Locale.US ).withZone( ZoneOffset.UTC );

  /**
   * The header line for the time of the last updateCurrentTime, such as
   * "Date: Tue, 15 Nov 1994 08:12:31 GMT\r\n".
   */
  public static volatile byte[] dateHeader;

  static
  {
    updateCurrentTime();
  }

  public static void updateCurrentTime()
  {
    dateHeader = ( "Date: " + HTTP_DATE.format( Instant.now() ) + "\r\n" ).getBytes( StandardCharsets.ISO_8859_1 );
  }

  public static byte[] getDateHeader()
  {
    return dateHeader;
  }

  public static long currentTimeMillis()
  {
    return System.currentTimeMillis();
  }

  /**
   * A time as a header value: "Tue, 15 Nov 1994 08:12:31 GMT".
   */
  public static String format( long time )
  {
    return HTTP_DATE.format( Instant.ofEpochMilli( time ) );
  }

  /**
   * A time as a cookie's Expires value: "Tue, 15-Nov-1994 08:12:31 GMT".
   */
  public static String format3( long time )
  {
    return COOKIE_DATE.format( Instant.ofEpochMilli( time ) );
  }

  /**
   * The time a date header holds, in any of the three forms HTTP allows; -1 when it holds none of
   * them.
   */
  public static long parse( String value )
  {
    value = value.trim();
    // A client may add "; length=..." after the date of If-Modified-Since.
    int semicolon = value.indexOf( ';' );
    if ( semicolon >= 0 )
      value = value.substring( 0, semicolon ).trim();

    DateTimeFormatter[] formats = { HTTP_DATE, RFC850_DATE, ASCTIME_DATE };
    for ( int i = 0; i < formats.length; i++ )
    {
      try
      {
        return Instant.from( formats[i].parse( value ) ).toEpochMilli();
      }
      catch ( DateTimeParseException e )
      {
      }
    }
    return -1;
  }
}
