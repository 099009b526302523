package com.dorbevel.server.http;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.jsp.JspWriter;

/**
 * The out of a page: what the page prints is encoded in the page's character set (ISO-8859-1
 * unless the content type names one) and kept in a buffer of the page's size, which goes to the
 * output stream of the page's response when it is full (with autoFlush; without it a full buffer
 * is an error), when the page flushes and when the page context is released. A page without a
 * buffer writes through. The page context keeps its writer for the next page and initializes it
 * again.
 */
public class DorbevelJSPWriter
  extends JspWriter
  implements JspCommonExtraWriter
{
  static final byte[] TRUE_ARRAY = "true".getBytes();
  static final byte[] FALSE_ARRAY = "false".getBytes();

  private static final byte[] LINE_SEPARATOR = { '\r', '\n' };

  /**
   * The size of the buffer of a page that asks for the default one.
   */
  private static final int DEFAULT_BUFFER_SIZE = 8192;

  private OutputStream out;

  /**
   * out when it is the server's response stream, which is then told that the bytes come from
   * this writer.
   */
  private DorbevelServletOutputStream servletOut;

  private byte[] buffer;
  private int pos;
  private String charSet;

  public DorbevelJSPWriter( DorbevelPageContext pageContext, OutputStream out, int bufferSize, boolean autoFlush )
  {
    super( bufferSize, autoFlush );
    initialize( out, bufferSize, autoFlush );
  }

  /**
   * Makes the writer that of a new page, writing into out, in ISO-8859-1 until setCharSet.
   */
  public void initialize( OutputStream out, int bufferSize, boolean autoFlush )
  {
    this.out = out;
    servletOut = out instanceof DorbevelServletOutputStream ? (DorbevelServletOutputStream) out : null;
    this.bufferSize = bufferSize == DEFAULT_BUFFER ? DEFAULT_BUFFER_SIZE : bufferSize;
    this.autoFlush = autoFlush;
    pos = 0;
    charSet = null;

    int size = this.bufferSize == UNBOUNDED_BUFFER ? DEFAULT_BUFFER_SIZE : this.bufferSize;
    if ( buffer == null || buffer.length < size )
      buffer = new byte[size];
  }

  public void setCharSet( String charSet )
  {
    this.charSet = charSet;
  }

  public String getCharSet()
  {
    return charSet;
  }

  public String getCharacterEncoding()
  {
    return charSet;
  }

  // bytes

  /**
   * Bytes in the page's character set, buffered like printed text.
   */
  public void write( byte[] bytes, int offset, int length )
    throws IOException
  {
    if ( bufferSize == NO_BUFFER )
    {
      writeOut( bytes, offset, length );
      return;
    }

    if ( length > limit() - pos )
    {
      if ( bufferSize == UNBOUNDED_BUFFER )
      {
        byte[] grown = new byte[Math.max( buffer.length * 2, pos + length )];
        System.arraycopy( buffer, 0, grown, 0, pos );
        buffer = grown;
      }
      else if ( !autoFlush )
        throw new IOException( "JSP buffer overflow (buffer size " + bufferSize + ")" );
      else
      {
        writeAssured( bytes, offset, length );
        return;
      }
    }

    System.arraycopy( bytes, offset, buffer, pos, length );
    pos += length;
  }

  /**
   * Takes the bytes even when the buffer is full and the page does not flush automatically (they
   * are output that is already the page's, as from its response stream): the buffer goes out
   * first, and bytes that do not fit into it then go straight on.
   */
  void writeAssured( byte[] bytes, int offset, int length )
    throws IOException
  {
    if ( length > limit() - pos )
    {
      flushBuffer();
      if ( length >= limit() )
      {
        writeOut( bytes, offset, length );
        return;
      }
    }

    System.arraycopy( bytes, offset, buffer, pos, length );
    pos += length;
  }

  /**
   * What the buffer holds for this page: its buffer size, or all of the buffer when unbounded.
   */
  private int limit()
  {
    return bufferSize == UNBOUNDED_BUFFER ? buffer.length : bufferSize;
  }

  void writeByteAssured( int b )
    throws IOException
  {
    writeAssured( new byte[] { (byte) b }, 0, 1 );
  }

  private void writeOut( byte[] bytes, int offset, int length )
    throws IOException
  {
    if ( servletOut != null )
      servletOut.write( bytes, offset, length, this );
    else
      out.write( bytes, offset, length );
  }

  /**
   * Passes the buffered bytes to the response stream, without flushing that.
   */
  void flushBuffer()
    throws IOException
  {
    if ( pos > 0 )
    {
      int length = pos;
      pos = 0;
      writeOut( buffer, 0, length );
    }
  }

  // characters

  public void write( char[] chars, int offset, int length )
    throws IOException
  {
    if ( charSet == null || charSet.equalsIgnoreCase( "ISO-8859-1" ) )
    {
      // one byte per char; flushing in pieces that fit, so that no page text is an overflow
      // before the buffer really is full
      while ( length > 0 )
      {
        int count = bufferSize == NO_BUFFER || bufferSize == UNBOUNDED_BUFFER ? length : Math.min( length, bufferSize );
        byte[] bytes = new byte[count];
        for ( int i = 0; i < count; i++ )
          bytes[i] = (byte) chars[offset + i];
        write( bytes, 0, count );
        offset += count;
        length -= count;
      }
    }
    else
    {
      byte[] bytes = new String( chars, offset, length ).getBytes( charSet );
      write( bytes, 0, bytes.length );
    }
  }

  public void write( int c )
    throws IOException
  {
    write( new char[] { (char) c }, 0, 1 );
  }

  public void write( String s, int offset, int length )
    throws IOException
  {
    write( s.toCharArray(), offset, length );
  }

  public void newLine()
    throws IOException
  {
    write( LINE_SEPARATOR, 0, LINE_SEPARATOR.length );
  }

  public void print( boolean b )
    throws IOException
  {
    byte[] bytes = b ? TRUE_ARRAY : FALSE_ARRAY;
    write( bytes, 0, bytes.length );
  }

  public void print( char c )
    throws IOException
  {
    write( c );
  }

  public void print( int i )
    throws IOException
  {
    write( String.valueOf( i ) );
  }

  public void print( long l )
    throws IOException
  {
    write( String.valueOf( l ) );
  }

  public void print( float f )
    throws IOException
  {
    write( String.valueOf( f ) );
  }

  public void print( double d )
    throws IOException
  {
    write( String.valueOf( d ) );
  }

  public void print( char[] chars )
    throws IOException
  {
    write( chars, 0, chars.length );
  }

  public void print( String s )
    throws IOException
  {
    write( s == null ? "null" : s );
  }

  public void print( Object o )
    throws IOException
  {
    write( String.valueOf( o ) );
  }

  public void println()
    throws IOException
  {
    newLine();
  }

  public void println( boolean b )
    throws IOException
  {
    print( b );
    newLine();
  }

  public void println( char c )
    throws IOException
  {
    print( c );
    newLine();
  }

  public void println( int i )
    throws IOException
  {
    print( i );
    newLine();
  }

  public void println( long l )
    throws IOException
  {
    print( l );
    newLine();
  }

  public void println( float f )
    throws IOException
  {
    print( f );
    newLine();
  }

  public void println( double d )
    throws IOException
  {
    print( d );
    newLine();
  }

  public void println( char[] chars )
    throws IOException
  {
    print( chars );
    newLine();
  }

  public void println( String s )
    throws IOException
  {
    print( s );
    newLine();
  }

  public void println( Object o )
    throws IOException
  {
    print( o );
    newLine();
  }

  // the buffer

  public void clear()
  {
    pos = 0;
  }

  public void clearBuffer()
  {
    pos = 0;
  }

  /**
   * Sends what the page wrote on: into the response stream, and that to the client (or, for an
   * included page, into the including page's writer).
   */
  public void flush()
    throws IOException
  {
    flushBuffer();
    out.flush();
  }

  public void close()
    throws IOException
  {
    flush();
    out.close();
  }

  public int getRemaining()
  {
    return bufferSize > 0 ? bufferSize - pos : 0;
  }
}
