package com.dorbevel.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes an HTTP/1.1 chunked body: each write becomes one chunk (hex size, CRLF, data, CRLF).
 * close writes the last, empty chunk and flushes, but leaves the connection stream open.
 */
public class ChunkedOutputStream extends FilterOutputStream
{
  private static final byte[] CRLF = { 13, 10 };
  private boolean closed;

  public ChunkedOutputStream( OutputStream out )
  {
    super( out );
  }

  public void write( int b ) throws IOException
  {
    write( new byte[] { (byte) b }, 0, 1 );
  }

  public void write( byte[] data, int offset, int length ) throws IOException
  {
    // An empty chunk would end the body.
    if ( length == 0 )
    {
      return;
    }
    out.write( Integer.toHexString( length ).getBytes( StandardCharsets.US_ASCII ) );
    out.write( CRLF );
    out.write( data, offset, length );
    out.write( CRLF );
  }

  public void close() throws IOException
  {
    if ( closed )
    {
      return;
    }
    closed = true;
    out.write( '0' );
    out.write( CRLF );
    out.write( CRLF );
    out.flush();
  }
}
