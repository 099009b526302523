package com.dorbevel.util;

/**
 * A destination for log events, such as the server's log file.
 */
public interface Logger
{
  public void log( LogEvent event );
}
