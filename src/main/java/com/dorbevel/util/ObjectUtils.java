package com.dorbevel.util;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

/**
 * Conversions between text and values, used by generated entity bean code (column values to
 * Date, Locale and BigInteger and back), by the property editors and by bean property setting.
 */
public class ObjectUtils
{
  public static Set getEmptySet()
  {
    return Collections.EMPTY_SET;
  }

  /**
   * The low 8 bits of the character (ISO-8859-1).
   */
  public static byte toByte( char c )
  {
    return (byte) c;
  }

  /**
   * The text of a value, null for null; a Locale gives "en_US", which toLocale reads back.
   */
  public static String toString( Object o )
  {
    return o == null ? null : o.toString();
  }

  /**
   * Reads "language_COUNTRY_variant" (any tail may be left out); null for null.
   */
  public static Locale toLocale( String s )
  {
    if ( s == null )
      return null;
    String[] parts = (s + "__").split( "_", 3 );
    return new Locale( parts[0], parts[1], parts[2].replaceAll( "_+$", "" ) );
  }

  /**
   * A plain java.util.Date at the same instant (such as a column's Timestamp); null for null.
   */
  public static Date toDate( Date d )
  {
    return d == null ? null : new Date( d.getTime() );
  }

  public static BigInteger toBigInteger( String s )
  {
    return s == null ? null : new BigInteger( s );
  }

  /**
   * The text as a value of the named type: "java.lang.String", or a primitive type name (or its
   * wrapper's name), giving the wrapper object; "char" takes the first character.
   */
  public static Object toBasicType( String text, String type )
  {
    String wrapper = ClassUtils.getNonPrimitiveName( type );
    if ( wrapper.equals( "java.lang.Boolean" ) )
      return Boolean.valueOf( text );
    if ( wrapper.equals( "java.lang.Character" ) )
      return Character.valueOf( text.charAt( 0 ) );
    if ( wrapper.equals( "java.lang.Byte" ) )
      return Byte.valueOf( text );
    if ( wrapper.equals( "java.lang.Short" ) )
      return Short.valueOf( text );
    if ( wrapper.equals( "java.lang.Integer" ) )
      return Integer.valueOf( text );
    if ( wrapper.equals( "java.lang.Long" ) )
      return Long.valueOf( text );
    if ( wrapper.equals( "java.lang.Float" ) )
      return Float.valueOf( text );
    if ( wrapper.equals( "java.lang.Double" ) )
      return Double.valueOf( text );
    return text;
  }

  /**
   * Calls the bean's setter for the named property with the text turned into the setter's type
   * (see toBasicType). With ignoreCase the name may differ in case from the bean's property name
   * ("ServerName" finds serverName). A bean without such a writable property is an
   * IllegalArgumentException when mustExist is set, and is left unchanged otherwise.
   */
  public static void setProperty( Object bean, String name, String value,
                                  boolean ignoreCase, boolean mustExist )
    throws IllegalAccessException, InvocationTargetException, IntrospectionException
  {
    PropertyDescriptor[] properties =
      Introspector.getBeanInfo( bean.getClass() ).getPropertyDescriptors();

    for ( int i = 0; i < properties.length; i++ )
    {
      Method setter = properties[i].getWriteMethod();
      String propertyName = properties[i].getName();
      if ( setter != null
           && (ignoreCase ? propertyName.equalsIgnoreCase( name ) : propertyName.equals( name )) )
      {
        setter.invoke( bean, toBasicType( value, setter.getParameterTypes()[0].getName() ) );
        return;
      }
    }

    if ( mustExist )
      throw new IllegalArgumentException( "No property '" + name + "' in " + bean.getClass().getName() );
  }
}
