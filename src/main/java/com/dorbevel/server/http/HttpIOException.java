package com.dorbevel.server.http;

import java.io.IOException;

/**
 * An I/O failure on the client's connection while a response is written. It ends the request
 * quietly: no error page is sent and nothing is logged, because the client is gone.
 */
public class HttpIOException
  extends IOException
{
  public HttpIOException( String message )
  {
    super( message );
  }
}
