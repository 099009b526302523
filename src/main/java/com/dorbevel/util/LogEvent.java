package com.dorbevel.util;

/**
 * One log entry: a message, the time it was made, and optionally the error it reports.
 */
public class LogEvent
{
  private String    message;
  private Throwable throwable;
  private long      time = System.currentTimeMillis();

  public LogEvent( String message )
  {
    this( message, null );
  }

  public LogEvent( String message, Throwable throwable )
  {
    this.message   = message;
    this.throwable = throwable;
  }

  public String getMessage()
  {
    return message;
  }

  /**
   * The error that came with the message, or null.
   */
  public Throwable getThrowable()
  {
    return throwable;
  }

  /**
   * When the event was made, in milliseconds since 1970.
   */
  public long getTime()
  {
    return time;
  }
}
