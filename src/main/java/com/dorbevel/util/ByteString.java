package com.dorbevel.util;

/**
 * A string of bytes that is read in place from a shared buffer (data, offset, length) and grows
 * when appended to, as generated source or header text. Text goes in and out with the platform
 * charset. A ByteString made over a buffer shares it; clone() makes a copy of its own.
 */
public class ByteString
  implements Cloneable
{
  public byte[] data;
  public int    offset;
  public int    length;

  public ByteString()
  {
    this( 64 );
  }

  public ByteString( int capacity )
  {
    data = new byte[capacity];
  }

  public ByteString( String s )
  {
    this( s.getBytes() );
  }

  public ByteString( byte[] data )
  {
    this( data, 0, data.length );
  }

  public ByteString( byte[] data, int offset, int length )
  {
    this.data   = data;
    this.offset = offset;
    this.length = length;
  }

  public int length()
  {
    return length;
  }

  /**
   * Empties the string and keeps its buffer for reuse.
   */
  public void reset()
  {
    offset = 0;
    length = 0;
  }

  public ByteString append( ByteString s )
  {
    return append( s.data, s.offset, s.length );
  }

  public ByteString append( String s )
  {
    byte[] b = s.getBytes();
    return append( b, 0, b.length );
  }

  /**
   * With escape set, characters outside ASCII are written as \\uXXXX escapes, so that text put
   * into generated Java source (SQL with national characters, say) reads the same whatever
   * encoding the compiler reads the source with; quotes and line breaks are kept, since callers
   * append code and the ends of string literals this way.
   */
  public ByteString append( String s, boolean escape )
  {
    if ( !escape )
      return append( s );

    StringBuilder b = new StringBuilder( s.length() + 16 );
    for ( int i = 0; i < s.length(); i++ )
    {
      char c = s.charAt( i );
      if ( c < 128 )
        b.append( c );
      else
        b.append( String.format( "\\u%04x", Integer.valueOf( c ) ) );
    }
    return append( b.toString() );
  }

  /**
   * The text of the object, String.valueOf.
   */
  public ByteString append( Object o )
  {
    return append( String.valueOf( o ) );
  }

  public ByteString append( long l )
  {
    return append( String.valueOf( l ) );
  }

  public ByteString append( char c )
  {
    return append( String.valueOf( c ) );
  }

  public ByteString append( int i )
  {
    return append( String.valueOf( i ) );
  }

  private ByteString append( byte[] b, int from, int count )
  {
    int end = offset + length;
    if ( end + count > data.length )
    {
      byte[] grown = new byte[Math.max( (end + count) * 2, 16 )];
      System.arraycopy( data, 0, grown, 0, end );
      data = grown;
    }
    System.arraycopy( b, from, data, end, count );
    length += count;
    return this;
  }

  /**
   * Replaces every byte equal to the first character with the second, in place.
   */
  public ByteString replace( char from, char to )
  {
    for ( int i = offset; i < offset + length; i++ )
      if ( data[i] == (byte) from )
        data[i] = (byte) to;
    return this;
  }

  /**
   * The decimal number the string holds, after any leading blanks; -1 when it starts with no
   * digit. "1234 " gives 1234.
   */
  public int getInt()
  {
    int i = offset, end = offset + length;
    while ( i < end && data[i] == ' ' )
      i++;
    if ( i == end || data[i] < '0' || data[i] > '9' )
      return -1;

    int value = 0;
    while ( i < end && data[i] >= '0' && data[i] <= '9' )
      value = value * 10 + (data[i++] - '0');
    return value;
  }

  public boolean startsWith( ByteString prefix )
  {
    if ( prefix.length > length )
      return false;
    for ( int i = 0; i < prefix.length; i++ )
      if ( data[offset + i] != prefix.data[prefix.offset + i] )
        return false;
    return true;
  }

  public boolean endsWith( ByteString suffix )
  {
    if ( suffix.length > length )
      return false;
    int start = offset + length - suffix.length;
    for ( int i = 0; i < suffix.length; i++ )
      if ( data[start + i] != suffix.data[suffix.offset + i] )
        return false;
    return true;
  }

  /**
   * Compares ASCII letters without regard to case.
   */
  public boolean equalsIgnoreCase( ByteString s )
  {
    if ( s.length != length )
      return false;
    for ( int i = 0; i < length; i++ )
    {
      int a = data[offset + i], b = s.data[s.offset + i];
      if ( a != b && Character.toLowerCase( (char) a ) != Character.toLowerCase( (char) b ) )
        return false;
    }
    return true;
  }

  public boolean equals( Object o )
  {
    if ( !(o instanceof ByteString) )
      return false;
    ByteString s = (ByteString) o;
    if ( s.length != length )
      return false;
    for ( int i = 0; i < length; i++ )
      if ( data[offset + i] != s.data[s.offset + i] )
        return false;
    return true;
  }

  public int hashCode()
  {
    int h = 0;
    for ( int i = offset; i < offset + length; i++ )
      h = 31 * h + data[i];
    return h;
  }

  /**
   * A copy with its own buffer, which stays valid when the original buffer is reused.
   */
  public Object clone()
  {
    byte[] copy = new byte[length];
    System.arraycopy( data, offset, copy, 0, length );
    return new ByteString( copy );
  }

  public String toString()
  {
    return new String( data, offset, length );
  }
}
