package com.dorbevel.util;

/**
 * Byte buffer helpers for the HTTP output path and transaction ids.
 */
public class ArrayUtils
{
  /**
   * True when both ranges have the same length and the same bytes.
   */
  public static boolean compare( byte[] a, int aOffset, int aLength,
                                 byte[] b, int bOffset, int bLength )
  {
    if ( aLength != bLength )
      return false;
    for ( int i = 0; i < aLength; i++ )
      if ( a[aOffset + i] != b[bOffset + i] )
        return false;
    return true;
  }

  /**
   * Copies characters into bytes, keeping the low 8 bits of each (ISO-8859-1).
   */
  public static void copyArray( char[] from, int fromOffset, byte[] to, int toOffset, int length )
  {
    for ( int i = 0; i < length; i++ )
      to[toOffset + i] = (byte) from[fromOffset + i];
  }

  /**
   * Writes the decimal digits of the number (with a leading '-' when negative) at pos, and returns
   * the position after the last digit.
   */
  public static int writeInt( byte[] buffer, int pos, int value )
  {
    String s = Integer.toString( value );
    for ( int i = 0; i < s.length(); i++ )
      buffer[pos++] = (byte) s.charAt( i );
    return pos;
  }
}
