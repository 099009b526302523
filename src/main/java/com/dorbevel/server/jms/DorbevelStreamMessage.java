/*
 * Keeps a stream message's values as a list of boxed primitives, strings and private byte-array
 * copies, with an index to the next value to read and an offset into a byte array being read in
 * parts. Every write goes through add, which checks that the message is writable. Every typed read
 * except readBytes goes through peek, which checks that the message is readable, that no byte
 * array is half read and that a value is left. reset, clearBody and cloning put the index back at
 * the first value. writeBodyTo and readBodyFrom move the list as a count followed by that many
 * packed values.
 */
package com.dorbevel.server.jms;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.StreamMessage;

/**
 * A message whose body is a sequence of typed values. It is written first; reset (or receiving
 * it) makes it read-only and starts reading at its first value. Values read back with the
 * conversions of JMS 1.1; a read that fails to convert does not move on, and a byte array is read
 * in parts by readBytes until it returns -1.
 */
public final class DorbevelStreamMessage
  extends DorbevelMessage
  implements StreamMessage
{
  DorbevelStreamMessage()
    throws JMSException
  {
  }

  //===========================================================================
  // READING
  //===========================================================================

  public synchronized boolean readBoolean()
    throws JMSException
  {
    // Strings are parsed, and a null value is treated as a null string, so Boolean.valueOf turns
    // it into false here; m_index moves only after the conversion has succeeded.
    Object val = peek();
    boolean ret;
    if ( val == null || val instanceof String )
      ret = Boolean.valueOf( (String) val ).booleanValue();
    else if ( val instanceof Boolean )
      ret = ( (Boolean) val ).booleanValue();
    else
      throw formatError( val, "boolean" );
    m_index++;
    return ret;
  }

  public synchronized byte readByte()
    throws JMSException
  {
    Object val = peek();
    byte ret;
    if ( val == null || val instanceof String )
      ret = Byte.parseByte( (String) val );
    else if ( val instanceof Byte )
      ret = ( (Byte) val ).byteValue();
    else
      throw formatError( val, "byte" );
    m_index++;
    return ret;
  }

  public synchronized short readShort()
    throws JMSException
  {
    Object val = peek();
    short ret;
    // Only Byte and Short widen to short; an Integer, even a small one, is a format error.
    if ( val == null || val instanceof String )
      ret = Short.parseShort( (String) val );
    else if ( val instanceof Byte || val instanceof Short )
      ret = ( (Number) val ).shortValue();
    else
      throw formatError( val, "short" );
    m_index++;
    return ret;
  }

  public synchronized char readChar()
    throws JMSException
  {
    Object val = peek();
    // A null cannot become a char, so it raises NullPointerException rather than a format error;
    // only a Character value converts.
    if ( val == null )
      throw new NullPointerException( ErrorCodes.getMessage( ErrorCodes.NULL_OBJECT, this, "readChar" ) );
    if ( !( val instanceof Character ) )
      throw formatError( val, "char" );
    m_index++;
    return ( (Character) val ).charValue();
  }

  public synchronized int readInt()
    throws JMSException
  {
    Object val = peek();
    int ret;
    // Example: a written "42" parses to 42 and a Short 7 widens to 7, while a Long or a String
    // such as "x" fails and leaves the index on that value.
    if ( val == null || val instanceof String )
      ret = Integer.parseInt( (String) val );
    else if ( val instanceof Byte || val instanceof Short || val instanceof Integer )
      ret = ( (Number) val ).intValue();
    else
      throw formatError( val, "int" );
    m_index++;
    return ret;
  }

  public synchronized long readLong()
    throws JMSException
  {
    Object val = peek();
    long ret;
    if ( val == null || val instanceof String )
      ret = Long.parseLong( (String) val );
    else if ( val instanceof Byte || val instanceof Short || val instanceof Integer || val instanceof Long )
      ret = ( (Number) val ).longValue();
    else
      throw formatError( val, "long" );
    m_index++;
    return ret;
  }

  public synchronized float readFloat()
    throws JMSException
  {
    Object val = peek();
    float ret;
    if ( val == null || val instanceof String )
      ret = Float.parseFloat( (String) val );
    else if ( val instanceof Float )
      ret = ( (Float) val ).floatValue();
    else
      throw formatError( val, "float" );
    m_index++;
    return ret;
  }

  public synchronized double readDouble()
    throws JMSException
  {
    Object val = peek();
    double ret;
    if ( val == null || val instanceof String )
      ret = Double.parseDouble( (String) val );
    else if ( val instanceof Float || val instanceof Double )
      ret = ( (Number) val ).doubleValue();
    else
      throw formatError( val, "double" );
    m_index++;
    return ret;
  }

  public synchronized String readString()
    throws JMSException
  {
    Object val = peek();
    // Any value but a byte array reads as its toString, for example Integer 42 as "42" and Boolean
    // true as "true"; null stays null.
    if ( val instanceof byte[] )
      throw formatError( val, "String" );
    m_index++;
    return val == null ? null : val.toString();
  }

  /**
   * Reads the next part of a byte array value: up to buf.length bytes, 0 for an empty array, and
   * -1 once the array is read (or for a null value), which moves on to the next value.
   */
  public synchronized int readBytes( byte[] buf )
    throws JMSException
  {
    // Calls assertReadable itself instead of peek, because peek rejects the half-read byte array
    // that this method goes on reading.
    assertReadable();
    if ( m_index >= m_items.size() )
      throw new MessageEOFException( ErrorCodes.getMessage( ErrorCodes.PREPARE_FOR_READ, this ) );
    Object val = m_items.get( m_index );
    if ( val == null )
    {
      m_index++;
      return -1;
    }
    if ( !( val instanceof byte[] ) )
      throw formatError( val, "byte[]" );

    byte[] data = (byte[]) val;
    // An m_bytesPos of -1 marks an array not yet started. Example with 5 bytes and a 2-byte buf:
    // the calls return 2, 2, 1, then -1, which moves to the next value; an empty array returns 0,
    // then -1.
    if ( m_bytesPos < 0 )
      m_bytesPos = 0;
    else if ( m_bytesPos >= data.length )
    {
      m_bytesPos = -1;
      m_index++;
      return -1;
    }
    int n = Math.min( buf.length, data.length - m_bytesPos );
    System.arraycopy( data, m_bytesPos, buf, 0, n );
    m_bytesPos += n;
    return n;
  }

  public synchronized Object readObject()
    throws JMSException
  {
    Object val = peek();
    m_index++;
    // Hands out a copy of a byte array so the caller cannot change the array held in m_items,
    // which clones may share.
    return val instanceof byte[] ? ( (byte[]) val ).clone() : val;
  }

  //===========================================================================
  // WRITING
  //===========================================================================

  public void writeBoolean( boolean val )
    throws JMSException
  {
    add( Boolean.valueOf( val ) );
  }

  public void writeByte( byte val )
    throws JMSException
  {
    add( new Byte( val ) );
  }

  public void writeShort( short val )
    throws JMSException
  {
    add( new Short( val ) );
  }

  public void writeChar( char val )
    throws JMSException
  {
    add( new Character( val ) );
  }

  public void writeInt( int val )
    throws JMSException
  {
    add( new Integer( val ) );
  }

  public void writeLong( long val )
    throws JMSException
  {
    add( new Long( val ) );
  }

  public void writeFloat( float val )
    throws JMSException
  {
    add( new Float( val ) );
  }

  public void writeDouble( double val )
    throws JMSException
  {
    add( new Double( val ) );
  }

  public void writeString( String val )
    throws JMSException
  {
    add( val );
  }

  public void writeBytes( byte[] val )
    throws JMSException
  {
    // Passes the whole array on, so a null array fails on val.length before anything is added.
    writeBytes( val, 0, val.length );
  }

  public void writeBytes( byte[] val, int off, int len )
    throws JMSException
  {
    // Copies the slice so later changes by the caller do not reach the message; for example, off 2
    // and len 3 store val[2], val[3] and val[4].
    byte[] copy = new byte[len];
    System.arraycopy( val, off, copy, 0, len );
    add( copy );
  }

  public void writeObject( Object val )
    throws JMSException
  {
    // A byte array goes through writeBytes so that it is copied; null and the listed types are
    // stored as given, and any other class raises MessageFormatException naming that class.
    if ( val instanceof byte[] )
      writeBytes( (byte[]) val );
    else if ( val == null || val instanceof Boolean || val instanceof Number || val instanceof String || val instanceof Character )
      add( val );
    else
      throw new MessageFormatException( ErrorCodes.getMessage( ErrorCodes.BAD_FORMAT, this, val, val.getClass().getName() ) );
  }

  public synchronized void reset()
    throws JMSException
  {
    // setReadOnly also rewinds to the first value and ends any partial byte-array read.
    setReadOnly( true );
  }

  public synchronized void clearBody()
    throws JMSException
  {
    super.clearBody();
    // After the superclass has done its part of clearing, the list is emptied and both read
    // positions are rewound.
    m_items.clear();
    m_index = 0;
    m_bytesPos = -1;
  }

  synchronized void setReadOnly( boolean readOnly )
  {
    super.setReadOnly( readOnly );
    // Because the rewind happens here and not only in reset, any change of mode starts reading
    // again from the first value.
    m_index = 0;
    m_bytesPos = -1;
  }

  //===========================================================================
  // HOOKS
  //===========================================================================

  public int getTypeID()
  {
    return 5;
  }

  protected DorbevelMessage makeSelf()
    throws JMSException
  {
    // Returns an empty message of this class, which cloneBody expects as its target since it casts
    // it to DorbevelStreamMessage.
    return new DorbevelStreamMessage();
  }

  protected synchronized void cloneBody( DorbevelMessage ret )
    throws JMSException
  {
    DorbevelStreamMessage sret = (DorbevelStreamMessage) ret;
    // The values are shared, not copied: boxed values and strings cannot change, and stored byte
    // arrays are never changed. The clone starts reading at its first value.
    sret.m_items.clear();
    sret.m_items.addAll( m_items );
    sret.m_index = 0;
    sret.m_bytesPos = -1;
  }

  protected synchronized void writeBodyTo( DataOutput out )
    throws IOException
  {
    // The count comes first so that readBodyFrom knows how many packed values follow, in the same
    // order.
    out.writeInt( m_items.size() );
    for ( int i = 0; i < m_items.size(); i++ )
      JMSUtils.packWrite( m_items.get( i ), out );
  }

  protected synchronized void readBodyFrom( DataInput in )
    throws IOException
  {
    // Clears first so that the values read in replace any held ones rather than follow them.
    m_items.clear();
    int n = in.readInt();
    for ( int i = 0; i < n; i++ )
      m_items.add( JMSUtils.packRead( in ) );
  }

  protected void xmlBody( PrintWriter out )
  {
    // Writes only the number of values, not the values themselves.
    out.println( "  <stream values=\"" + m_items.size() + "\" />" );
  }

  //===========================================================================
  // PRIVATE
  //===========================================================================

  private synchronized void add( Object val )
    throws JMSException
  {
    // The write methods are not synchronized themselves, so this check and the append run under
    // the message's lock here.
    assertWriteable();
    m_items.add( val );
  }

  /**
   * The value to read next; reading another type in the middle of a byte array is an error.
   */
  private Object peek()
    throws JMSException
  {
    assertReadable();
    // A non-negative m_bytesPos means readBytes has started an array and has not yet returned -1
    // for it.
    if ( m_bytesPos >= 0 )
      throw new MessageFormatException( ErrorCodes.getMessage( ErrorCodes.INCOMPLETE_READ_BYTES, this ) );
    if ( m_index >= m_items.size() )
      throw new MessageEOFException( ErrorCodes.getMessage( ErrorCodes.PREPARE_FOR_READ, this ) );
    return m_items.get( m_index );
  }

  private MessageFormatException formatError( Object val, String type )
  {
    // Callers pass only non-null values, since val.getClass is called to name the type.
    return new MessageFormatException( ErrorCodes.getMessage( ErrorCodes.BAD_FORMAT, this, val, val.getClass().getName() + " as " + type ) );
  }

  /**
   * The values; byte arrays are copies that are never changed, so clones may share them.
   */
  private final List m_items = new ArrayList();
  /**
   * Position in m_items of the next value to read.
   */
  private int m_index = 0;
  /**
   * Offset into the byte array at m_index up to which readBytes has handed out bytes, or -1 when
   * no array is being read.
   */
  private int m_bytesPos = -1;

  static final long serialVersionUID = 1L;
}
