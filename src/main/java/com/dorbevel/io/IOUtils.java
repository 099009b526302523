package com.dorbevel.io;

import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Stream helpers: whole-content reads, copying, and the compact int and string forms of the
 * remote-call streams.
 */
public class IOUtils
{
  /**
   * Reads the stream to its end. The stream is left open.
   */
  public static byte[] getContent( InputStream in ) throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    pipe( in, out );
    return out.toByteArray();
  }

  public static char[] getContent( Reader reader ) throws IOException
  {
    CharArrayWriter out = new CharArrayWriter();
    char[] buffer = new char[4096];
    int count;
    while ( ( count = reader.read( buffer ) ) != -1 )
    {
      out.write( buffer, 0, count );
    }
    return out.toCharArray();
  }

  public static byte[] getContent( File file ) throws IOException
  {
    InputStream in = new FileInputStream( file );
    try
    {
      return getContent( in );
    }
    finally
    {
      in.close();
    }
  }

  public static byte[] getContent( String path ) throws IOException
  {
    return getContent( new File( path ) );
  }

  public static byte[] getContent( URL url ) throws IOException
  {
    InputStream in = url.openStream();
    try
    {
      return getContent( in );
    }
    finally
    {
      in.close();
    }
  }

  /**
   * Copies until the end of in. Neither stream is closed.
   */
  public static void pipe( InputStream in, OutputStream out ) throws IOException
  {
    byte[] buffer = new byte[4096];
    int count;
    while ( ( count = in.read( buffer ) ) != -1 )
    {
      out.write( buffer, 0, count );
    }
  }

  /**
   * Creates the missing parent directories of the file, so that it can be written.
   */
  public static void makePath( File file )
  {
    File parent = file.getAbsoluteFile().getParentFile();
    if ( parent != null )
    {
      parent.mkdirs();
    }
  }

  /**
   * Fills length bytes from offset on, or throws EOFException when the stream ends first.
   */
  public static void readFully( InputStream in, byte[] buffer, int offset, int length )
    throws IOException
  {
    while ( length > 0 )
    {
      int count = in.read( buffer, offset, length );
      if ( count < 0 )
      {
        throw new EOFException( length + " bytes missing at end of stream" );
      }
      offset += count;
      length -= count;
    }
  }

  /**
   * Seven bits a byte, lowest first; a set high bit means another byte follows. 0..127 take one
   * byte, a negative value five.
   */
  public static void writeCompressedInt( OutputStream out, int value ) throws IOException
  {
    while ( ( value & ~0x7F ) != 0 )
    {
      out.write( ( value & 0x7F ) | 0x80 );
      value >>>= 7;
    }
    out.write( value );
  }

  public static int readCompressedInt( InputStream in ) throws IOException
  {
    int value = 0;
    for ( int shift = 0; ; shift += 7 )
    {
      int b = in.read();
      if ( b < 0 )
      {
        throw new EOFException( "End of stream inside a compressed int" );
      }
      value |= ( b & 0x7F ) << shift;
      if ( ( b & 0x80 ) == 0 )
      {
        return value;
      }
    }
  }

  /**
   * UTF-8 bytes after their count as a compressed int, so that, unlike writeUTF, any length fits.
   */
  public static void writeLongUTF( OutputStream out, String value ) throws IOException
  {
    byte[] bytes = value.getBytes( StandardCharsets.UTF_8 );
    writeCompressedInt( out, bytes.length );
    out.write( bytes );
  }

  public static String readLongUTF( InputStream in ) throws IOException
  {
    byte[] bytes = new byte[readCompressedInt( in )];
    readFully( in, bytes, 0, bytes.length );
    return new String( bytes, StandardCharsets.UTF_8 );
  }
}
