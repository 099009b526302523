// Stands in for the old ORB's com.sun.corba.ee.internal.util.Utility: writes numbers into object
// keys, most significant byte first (glassfish-corba has no such helper).
package com.sun.corba.ee.internal.util;

public final class Utility
{
  private Utility()
  {
  }

  public static void intToBytes( int value, byte[] bytes, int offset )
  {
    for( int i = 3; i >= 0; i-- )
    {
      bytes[offset + i] = (byte)value;
      value >>>= 8;
    }
  }

  public static void longToBytes( long value, byte[] bytes, int offset )
  {
    for( int i = 7; i >= 0; i-- )
    {
      bytes[offset + i] = (byte)value;
      value >>>= 8;
    }
  }
}
