package com.dorbevel.util;

/**
 * Switches read from system properties, with a default when the property is not set.
 */
public class SystemUtils
{
  /**
   * True when the property is "true" in any case, false for any other value, the default when it
   * is not set.
   */
  public static boolean getSystemBoolean( String name, boolean defaultValue )
  {
    String value = System.getProperty( name );
    return value == null ? defaultValue : value.equalsIgnoreCase( "true" );
  }

  /**
   * The property as a decimal number; the default when it is not set or is not a number.
   */
  public static int getSystemInteger( String name, int defaultValue )
  {
    try
    {
      String value = System.getProperty( name );
      return value == null ? defaultValue : Integer.parseInt( value );
    }
    catch ( IllegalArgumentException | NullPointerException e )
    {
      return defaultValue;
    }
  }
}
