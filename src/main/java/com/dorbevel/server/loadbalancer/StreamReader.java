package com.dorbevel.server.loadbalancer;

import com.dorbevel.util.ByteString;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One direction of a PipingConnection: copies what arrives on in to out until in ends. Also holds
 * the scanning of HTTP header blocks that both connection kinds use.
 */
public abstract class StreamReader
  implements Runnable
{
  private static final byte[] SESSION_ID = "jsessionid=".getBytes();

  public PipingConnection connection;
  public InputStream in;
  public OutputStream out;
  public byte[] buffer = new byte[4096];
  public boolean closed;

  public StreamReader( PipingConnection connection )
  {
    this.connection = connection;
  }

  public void init( InputStream in, OutputStream out )
  {
    this.in = in;
    this.out = out;
    this.closed = false;
  }

  /**
   * Writes the first length bytes of data to out, then copies in to out, each read as it comes,
   * until in ends.
   */
  public void handleStreaming( byte[] data, int length )
    throws IOException
  {
    if ( length > 0 )
    {
      out.write( data, 0, length );
      out.flush();
    }
    int read;
    while ( ( read = in.read( buffer, 0, buffer.length ) ) >= 0 )
    {
      out.write( buffer, 0, read );
      out.flush();
    }
  }

  /**
   * The position just after the blank line ending the header block that starts at offset, or -1
   * when the length bytes hold no complete block.
   */
  public static int getRequestEnd( byte[] buffer, int offset, int length )
  {
    int end = offset + length;
    for ( int i = offset; i + 3 < end; i++ )
    {
      if ( buffer[i] == '\r' && buffer[i + 1] == '\n' && buffer[i + 2] == '\r' && buffer[i + 3] == '\n' )
        return i + 4;
    }
    return -1;
  }

  /**
   * The session ID of a request (its JSESSIONID cookie or ;jsessionid= path parameter) or of a
   * response (its JSESSIONID Set-Cookie), or null. Only the header block is searched; the
   * ByteString shares the buffer.
   */
  public static ByteString getSessionFromRequest( byte[] buffer, int offset, int length )
  {
    int end = getRequestEnd( buffer, offset, length );
    if ( end < 0 )
      end = offset + length;

    for ( int i = offset; i + SESSION_ID.length < end; i++ )
    {
      int k = 0;
      while ( k < SESSION_ID.length && Character.toLowerCase( (char) buffer[i + k] ) == SESSION_ID[k] )
        k++;
      if ( k < SESSION_ID.length )
        continue;

      int start = i + k;
      int stop = start;
      while ( stop < end && ";, \t\r\n?&#\"".indexOf( buffer[stop] ) < 0 )
        stop++;
      if ( stop > start )
        return new ByteString( buffer, start, stop - start );
    }
    return null;
  }
}
