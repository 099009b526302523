package com.dorbevel.util;

import java.io.PrintWriter;

/**
 * Decides how a logger writes the stack trace of an error.
 */
public interface LoggerContext
{
  public void printStackTrace( Throwable t, PrintWriter out );
}
