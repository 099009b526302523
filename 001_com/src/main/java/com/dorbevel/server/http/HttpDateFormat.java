package com.dorbevel.server.http;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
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
}
