package com.dorbevel.util;

/**
 * A string of chars read in place (data, offset, length), the char counterpart of ByteString.
 */
public class CharString
{
  public char[] data;
  public int    offset;
  public int    length;

  public CharString( String s )
  {
    data = s.toCharArray();
    length = data.length;
  }

  public String toString()
  {
    return new String( data, offset, length );
  }
}
