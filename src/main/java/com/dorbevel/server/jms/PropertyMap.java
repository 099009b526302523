/*
 * Holds a message's named values in a LinkedHashMap and converts them on reading. Each getter
 * looks up the raw value, accepts a String by parsing it, accepts the stored types it may widen
 * from, and otherwise throws MessageFormatException through formatError. Every public setter
 * funnels into put, which applies either the property rules or the map-body rules according to
 * m_isProps. The map's insertion order is the order that names, getMapNames and writeTo follow,
 * and readFrom rebuilds the map in that order.
 */
package com.dorbevel.server.jms;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Enumeration;

import javax.jms.JMSException;
import javax.jms.MessageFormatException;

/**
 * Named values of a message: its properties, or the body of a map message. Values are read back
 * with the conversions of JMS 1.1 (a String reads as any type it parses to, a narrower number as a
 * wider one, anything but a byte array as a String). The properties take only the primitive
 * wrappers and String under names that are Java identifiers and neither JMS headers nor selector
 * words; a map body also takes Character and byte[] under any non-empty name. Changes check the
 * owning message's body or properties is writable.
 */
final class PropertyMap
  implements Serializable
{
  /**
   * Supplies the writability checks and the context of every error message.
   */
  private final DorbevelMessage m_owner;
  /**
   * True for message properties and false for a map body; it decides which checks put applies.
   */
  private final boolean m_isProps;
  private final LinkedHashMap m_map = new LinkedHashMap();

  PropertyMap( DorbevelMessage owner, boolean isProps )
  {
    m_owner = owner;
    m_isProps = isProps;
  }

  //===========================================================================
  // READING
  //===========================================================================

  boolean getBoolean( String key )
    throws JMSException
  {
    Object val = m_map.get( key );
    // A missing key takes the String path, and Boolean.valueOf(null) is false, so an absent name
    // reads as false rather than failing.
    if ( val == null || val instanceof String )
      return Boolean.valueOf( (String) val ).booleanValue();
    if ( val instanceof Boolean )
      return ( (Boolean) val ).booleanValue();
    throw formatError( key, val, "boolean" );
  }

  byte getByte( String key )
    throws JMSException
  {
    Object val = m_map.get( key );
    // An absent name reaches Byte.parseByte(null), which throws NumberFormatException, as the
    // other integer getters do; for example, a stored "42" reads as 42 here and in getShort,
    // getInt and getLong.
    if ( val == null || val instanceof String )
      return Byte.parseByte( (String) val );
    if ( val instanceof Byte )
      return ( (Byte) val ).byteValue();
    throw formatError( key, val, "byte" );
  }

  short getShort( String key )
    throws JMSException
  {
    Object val = m_map.get( key );
    if ( val == null || val instanceof String )
      return Short.parseShort( (String) val );
    // Only narrower stored types widen: a Short 7 reads as 7, but a stored Integer throws
    // formatError even when its value fits.
    if ( val instanceof Byte || val instanceof Short )
      return ( (Number) val ).shortValue();
    throw formatError( key, val, "short" );
  }

  char getChar( String key )
    throws JMSException
  {
    Object val = m_map.get( key );
    // Unlike the numeric getters, a String is never converted to a char, and an absent name throws
    // instead of parsing.
    if ( val == null )
      throw new NullPointerException( ErrorCodes.getMessage( ErrorCodes.NULL_OBJECT, m_owner, key ) );
    if ( val instanceof Character )
      return ( (Character) val ).charValue();
    throw formatError( key, val, "char" );
  }

  int getInt( String key )
    throws JMSException
  {
    Object val = m_map.get( key );
    if ( val == null || val instanceof String )
      return Integer.parseInt( (String) val );
    if ( val instanceof Byte || val instanceof Short || val instanceof Integer )
      return ( (Number) val ).intValue();
    throw formatError( key, val, "int" );
  }

  long getLong( String key )
    throws JMSException
  {
    Object val = m_map.get( key );
    if ( val == null || val instanceof String )
      return Long.parseLong( (String) val );
    if ( val instanceof Byte || val instanceof Short || val instanceof Integer || val instanceof Long )
      return ( (Number) val ).longValue();
    throw formatError( key, val, "long" );
  }

  float getFloat( String key )
    throws JMSException
  {
    Object val = m_map.get( key );
    // An absent name reaches Float.parseFloat(null), which throws NullPointerException, not
    // NumberFormatException.
    if ( val == null || val instanceof String )
      return Float.parseFloat( (String) val );
    // A stored Double is rejected here, because it would have to narrow to float.
    if ( val instanceof Float )
      return ( (Float) val ).floatValue();
    throw formatError( key, val, "float" );
  }

  double getDouble( String key )
    throws JMSException
  {
    Object val = m_map.get( key );
    if ( val == null || val instanceof String )
      return Double.parseDouble( (String) val );
    if ( val instanceof Float || val instanceof Double )
      return ( (Number) val ).doubleValue();
    throw formatError( key, val, "double" );
  }

  String getString( String key )
    throws JMSException
  {
    Object val = m_map.get( key );
    if ( val instanceof byte[] )
      throw formatError( key, val, "String" );
    // Every other type reads through toString, so a stored Integer 5 reads as "5" and a stored
    // Boolean true reads as "true".
    return val == null ? null : val.toString();
  }

  byte[] getBytes( String key )
    throws JMSException
  {
    Object val = m_map.get( key );
    if ( val == null )
      return null;
    // Returns a copy, so the caller cannot change the stored bytes.
    if ( val instanceof byte[] )
      return (byte[]) ( (byte[]) val ).clone();
    throw formatError( key, val, "byte[]" );
  }

  Object getObject( String key )
    throws JMSException
  {
    Object val = m_map.get( key );
    return val instanceof byte[] ? ( (byte[]) val ).clone() : val;
  }

  Enumeration getMapNames()
  {
    // Copies the names first, so the enumeration is unaffected by later sets.
    return Collections.enumeration( new java.util.ArrayList( m_map.keySet() ) );
  }

  boolean itemExists( String key )
  {
    return m_map.containsKey( key );
  }

  Iterator names()
  {
    // Returns a live iterator over the map's names, so changing the map while it is in use makes
    // it fail.
    return m_map.keySet().iterator();
  }

  int size()
  {
    return m_map.size();
  }

  //===========================================================================
  // WRITING
  //===========================================================================

  void setBoolean( String key, boolean val )
    throws JMSException
  {
    put( key, Boolean.valueOf( val ) );
  }

  void setByte( String key, byte val )
    throws JMSException
  {
    put( key, new Byte( val ) );
  }

  void setShort( String key, short val )
    throws JMSException
  {
    put( key, new Short( val ) );
  }

  void setChar( String key, char val )
    throws JMSException
  {
    put( key, new Character( val ) );
  }

  void setInt( String key, int val )
    throws JMSException
  {
    put( key, new Integer( val ) );
  }

  void setLong( String key, long val )
    throws JMSException
  {
    put( key, new Long( val ) );
  }

  void setFloat( String key, float val )
    throws JMSException
  {
    put( key, new Float( val ) );
  }

  void setDouble( String key, double val )
    throws JMSException
  {
    put( key, new Double( val ) );
  }

  void setString( String key, String val )
    throws JMSException
  {
    put( key, val );
  }

  void setBytes( String key, byte[] val )
    throws JMSException
  {
    // Stores a copy of the array; a null array is stored as a null value.
    put( key, val == null ? null : val.clone() );
  }

  void setBytes( String key, byte[] val, int off, int len )
    throws JMSException
  {
    // For example, a 10-byte val with off 2 and len 3 stores bytes 2 to 4; a range outside the
    // array throws before anything is stored.
    byte[] copy = new byte[len];
    System.arraycopy( val, off, copy, 0, len );
    put( key, copy );
  }

  void setObject( String key, Object val )
    throws JMSException
  {
    // Lets Character through; put then rejects it, and byte[], when the map holds properties.
    if ( val instanceof byte[] )
      val = ( (byte[]) val ).clone();
    else if ( val != null && !( val instanceof Boolean || val instanceof Byte || val instanceof Short || val instanceof Integer
                                || val instanceof Long || val instanceof Float || val instanceof Double || val instanceof String || val instanceof Character ) )
      throw new MessageFormatException( ErrorCodes.getMessage( ErrorCodes.BAD_FORMAT, m_owner, val, val.getClass().getName() ) );
    put( key, val );
  }

  /**
   * Sets a value without the checks, as the provider sets the JMSX properties.
   */
  void force( String key, Object val )
  {
    // Skips the writability, name and type checks, so it works even on a read-only message.
    m_map.put( key, val );
  }

  void clear()
  {
    m_map.clear();
  }

  /**
   * Puts every value into other, replacing what it has under the same names.
   */
  void copyInto( PropertyMap other )
  {
    for ( Iterator iter = m_map.entrySet().iterator(); iter.hasNext(); )
    {
      Map.Entry entry = (Map.Entry) iter.next();
      Object val = entry.getValue();
      // Byte arrays are copied so that the two maps never share one; all other values are shared
      // by reference.
      other.m_map.put( entry.getKey(), val instanceof byte[] ? ( (byte[]) val ).clone() : val );
    }
  }

  void writeTo( DataOutput out )
    throws IOException
  {
    // Writes the count first, then each name followed by its packed value; readFrom reads them
    // back in the same order.
    out.writeInt( m_map.size() );
    for ( Iterator iter = m_map.entrySet().iterator(); iter.hasNext(); )
    {
      Map.Entry entry = (Map.Entry) iter.next();
      out.writeUTF( (String) entry.getKey() );
      JMSUtils.packWrite( entry.getValue(), out );
    }
  }

  void readFrom( DataInput in )
    throws IOException
  {
    // Clears first, so reading replaces the contents instead of merging into them, and it applies
    // no checks.
    m_map.clear();
    int n = in.readInt();
    for ( int i = 0; i < n; i++ )
    {
      String key = in.readUTF();
      m_map.put( key, JMSUtils.packRead( in ) );
    }
  }

  //===========================================================================
  // PRIVATE
  //===========================================================================

  private void put( String key, Object val )
    throws JMSException
  {
    if ( m_isProps )
    {
      // Properties are checked for writability first, then the name, then the value type, so a
      // read-only message fails before its name is examined.
      m_owner.assertPropsWriteable();
      checkPropertyName( key );
      if ( val instanceof Character || val instanceof byte[] )
        throw new MessageFormatException( ErrorCodes.getMessage( ErrorCodes.BAD_FORMAT, m_owner, val, val.getClass().getName() ) );
    }
    else
    {
      m_owner.assertWriteable();
      // A map body accepts any key that JMSUtils.isNull does not reject, including selector words
      // and names that are not Java identifiers.
      if ( JMSUtils.isNull( key ) )
        throw new IllegalArgumentException( ErrorCodes.getMessage( ErrorCodes.INVALID_KEY, m_owner ) );
    }
    m_map.put( key, val );
  }

  private void checkPropertyName( String key )
    throws JMSException
  {
    if ( JMSUtils.isNull( key ) )
      throw new IllegalArgumentException( ErrorCodes.getMessage( ErrorCodes.INVALID_KEY, m_owner ) );
    // For example, "JMSType" is rejected, while "JMSXGroupID" and "JMS_x" pass this check.
    if ( key.startsWith( "JMS" ) && !key.startsWith( "JMSX" ) && !key.startsWith( "JMS_" ) )
      throw new JMSException( ErrorCodes.getMessage( ErrorCodes.HEADER_KEY, m_owner, key ) );
    for ( int i = 0; i < RESERVED.length; i++ )
    {
      // The comparison ignores case, so "and" and "Like" are rejected as well.
      if ( RESERVED[i].equalsIgnoreCase( key ) )
        throw new JMSException( ErrorCodes.getMessage( ErrorCodes.SELECTOR_KEY, m_owner, key ) );
    }
    // For example, "1abc" fails here, while "my_prop$2" passes.
    boolean ok = Character.isJavaIdentifierStart( key.charAt( 0 ) );
    for ( int i = 1; ok && i < key.length(); i++ )
      ok = Character.isJavaIdentifierPart( key.charAt( i ) );
    if ( !ok )
      throw new JMSException( ErrorCodes.getMessage( ErrorCodes.INVALID_JAVA_ID, m_owner, key ) );
  }

  private MessageFormatException formatError( String key, Object val, String type )
  {
    // val is never null here, because each getter handles null before reaching its formatError
    // call.
    return new MessageFormatException( ErrorCodes.getMessage( ErrorCodes.BAD_FORMAT, m_owner, key + "=" + val, val.getClass().getName() + " as " + type ) );
  }

  /**
   * These are the selector words a property name may not equal.
   */
  private static final String[] RESERVED = { "NULL", "TRUE", "FALSE", "NOT", "AND", "OR", "BETWEEN", "LIKE", "IN", "IS", "ESCAPE" };

  static final long serialVersionUID = 1L;
}
