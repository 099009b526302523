package com.dorbevel.client.orion;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a file in chunks for an upload to the server.
 */
public class UploadFileIterator
{
  private static final int CHUNK_SIZE = 64 * 1024;

  private InputStream in;
  private long left;

  public UploadFileIterator( File file )
    throws IOException
  {
    in = new FileInputStream( file );
    left = file.length();
  }

  public boolean hasMoreBytes()
    throws IOException
  {
    if ( left <= 0 )
      in.close();

    return left > 0;
  }

  /**
   * The next chunk, a byte[] of at most 64 KB.
   */
  public Object getBytes()
    throws IOException
  {
    byte[] chunk = new byte[(int) Math.min( CHUNK_SIZE, left )];
    int read = 0;

    while ( read < chunk.length )
    {
      int n = in.read( chunk, read, chunk.length - read );
      if ( n < 0 )
        throw new IOException( "The file became shorter while it was read" );
      read += n;
    }

    left -= read;
    return chunk;
  }
}
