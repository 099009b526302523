package com.dorbevel.server.http;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

/**
 * A PrintWriter that encodes into an output stream and can be pointed at another one: with the
 * bfast property a response keeps one for all its requests, marks it with primeReset when the
 * request ends and resets it onto the next request's stream and encoding when that asks for a
 * writer.
 */
public class ServletWriter
  extends PrintWriter
{
  private boolean needsReset;

  public ServletWriter( OutputStream out, String encoding )
    throws UnsupportedEncodingException
  {
    super( new OutputStreamWriter( out, encoding ) );
  }

  /**
   * Writes from now on into out in that encoding; what was not flushed before is dropped.
   */
  public void reset( OutputStream out, String encoding )
    throws UnsupportedEncodingException
  {
    synchronized ( lock )
    {
      this.out = new OutputStreamWriter( out, encoding );
      needsReset = false;
      clearError();
    }
  }

  /**
   * Marks the writer as belonging to a finished request: the next getWriter resets it.
   */
  public void primeReset()
  {
    needsReset = true;
  }

  public boolean needsReset()
  {
    return needsReset;
  }
}
