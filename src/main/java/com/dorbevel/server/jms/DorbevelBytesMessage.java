/*
 * Holds a JMS bytes message body in one of two modes: while writable the bytes collect in a
 * ByteArrayOutputStream behind a DataOutputStream, and while read-only they are a byte array read
 * through a DataInputStream. toWrite and toRead swap the streams, and setReadOnly, reached from
 * reset, captures the current bytes with content before switching. Every typed read or write goes
 * through reader or writer, which assert the mode first. content yields the body bytes in either
 * mode, so cloning, wire transfer, XML output and Java serialization all rely on it.
 */
package com.dorbevel.server.jms;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;

/**
 * A message whose body is a stream of bytes in the format of DataOutputStream. It is written
 * first; reset (or receiving it) makes it read-only and starts reading at its beginning.
 */
public final class DorbevelBytesMessage
  extends DorbevelMessage
  implements BytesMessage
{
  DorbevelBytesMessage()
    throws JMSException
  {
    // A new message starts writable with an empty buffer.
    toWrite( null );
  }

  //===========================================================================
  // READING
  //===========================================================================

  public synchronized long getBodyLength()
    throws JMSException
  {
    assertReadable();
    // Only in read mode does m_data hold the body, which is why the readable check comes first.
    return m_data.length;
  }

  public synchronized boolean readBoolean()
    throws JMSException
  {
    try
    {
      return reader().readBoolean();
    }
    catch ( IOException ex )
    {
      // readError turns running off the end, e.g. readInt with two bytes left, into
      // MessageEOFException.
      throw readError( ex );
    }
  }

  public synchronized byte readByte()
    throws JMSException
  {
    try
    {
      return reader().readByte();
    }
    catch ( IOException ex )
    {
      throw readError( ex );
    }
  }

  public synchronized int readUnsignedByte()
    throws JMSException
  {
    try
    {
      return reader().readUnsignedByte();
    }
    catch ( IOException ex )
    {
      throw readError( ex );
    }
  }

  public synchronized short readShort()
    throws JMSException
  {
    try
    {
      return reader().readShort();
    }
    catch ( IOException ex )
    {
      throw readError( ex );
    }
  }

  public synchronized int readUnsignedShort()
    throws JMSException
  {
    try
    {
      return reader().readUnsignedShort();
    }
    catch ( IOException ex )
    {
      throw readError( ex );
    }
  }

  public synchronized char readChar()
    throws JMSException
  {
    try
    {
      return reader().readChar();
    }
    catch ( IOException ex )
    {
      throw readError( ex );
    }
  }

  public synchronized int readInt()
    throws JMSException
  {
    try
    {
      return reader().readInt();
    }
    catch ( IOException ex )
    {
      throw readError( ex );
    }
  }

  public synchronized long readLong()
    throws JMSException
  {
    try
    {
      return reader().readLong();
    }
    catch ( IOException ex )
    {
      throw readError( ex );
    }
  }

  public synchronized float readFloat()
    throws JMSException
  {
    try
    {
      return reader().readFloat();
    }
    catch ( IOException ex )
    {
      throw readError( ex );
    }
  }

  public synchronized double readDouble()
    throws JMSException
  {
    try
    {
      return reader().readDouble();
    }
    catch ( IOException ex )
    {
      throw readError( ex );
    }
  }

  public synchronized String readUTF()
    throws JMSException
  {
    try
    {
      return reader().readUTF();
    }
    catch ( IOException ex )
    {
      throw readError( ex );
    }
  }

  public synchronized int readBytes( byte[] buf )
    throws JMSException
  {
    // Asks for as many bytes as the buffer holds.
    return readBytes( buf, buf.length );
  }

  /**
   * Reads up to len bytes; -1 once the body is read to its end.
   */
  public synchronized int readBytes( byte[] buf, int len )
    throws JMSException
  {
    // The length is checked against the buffer before the mode, e.g. len 10 with an 8-byte buffer
    // throws IndexOutOfBoundsException.
    if ( len < 0 || len > buf.length )
      throw new IndexOutOfBoundsException( ErrorCodes.getMessage( ErrorCodes.INVALID_BUFFER_LENGTH, this, "readBytes", "" + buf.length ) );
    DataInputStream in = reader();
    try
    {
      // With the stream over a byte array, available is the count of unread bytes; checking it
      // returns -1 even for len 0, e.g. a 5-byte body read with an 8-byte buffer gives 5, then -1.
      if ( in.available() == 0 )
        return -1;
      return in.read( buf, 0, len );
    }
    catch ( IOException ex )
    {
      throw readError( ex );
    }
  }

  //===========================================================================
  // WRITING
  //===========================================================================

  public synchronized void writeBoolean( boolean val )
    throws JMSException
  {
    try
    {
      writer().writeBoolean( val );
    }
    catch ( IOException ex )
    {
      throw writeError( ex );
    }
  }

  public synchronized void writeByte( byte val )
    throws JMSException
  {
    try
    {
      writer().writeByte( val );
    }
    catch ( IOException ex )
    {
      throw writeError( ex );
    }
  }

  public synchronized void writeShort( short val )
    throws JMSException
  {
    try
    {
      writer().writeShort( val );
    }
    catch ( IOException ex )
    {
      throw writeError( ex );
    }
  }

  public synchronized void writeChar( char val )
    throws JMSException
  {
    try
    {
      writer().writeChar( val );
    }
    catch ( IOException ex )
    {
      throw writeError( ex );
    }
  }

  public synchronized void writeInt( int val )
    throws JMSException
  {
    try
    {
      writer().writeInt( val );
    }
    catch ( IOException ex )
    {
      throw writeError( ex );
    }
  }

  public synchronized void writeLong( long val )
    throws JMSException
  {
    try
    {
      writer().writeLong( val );
    }
    catch ( IOException ex )
    {
      throw writeError( ex );
    }
  }

  public synchronized void writeFloat( float val )
    throws JMSException
  {
    try
    {
      writer().writeFloat( val );
    }
    catch ( IOException ex )
    {
      throw writeError( ex );
    }
  }

  public synchronized void writeDouble( double val )
    throws JMSException
  {
    try
    {
      writer().writeDouble( val );
    }
    catch ( IOException ex )
    {
      throw writeError( ex );
    }
  }

  public synchronized void writeUTF( String val )
    throws JMSException
  {
    try
    {
      writer().writeUTF( val );
    }
    catch ( IOException ex )
    {
      throw writeError( ex );
    }
  }

  public synchronized void writeBytes( byte[] val )
    throws JMSException
  {
    writeBytes( val, 0, val.length );
  }

  public synchronized void writeBytes( byte[] val, int off, int len )
    throws JMSException
  {
    try
    {
      // An off or len outside val is rejected by the output stream with IndexOutOfBoundsException
      // rather than an IOException.
      writer().write( val, off, len );
    }
    catch ( IOException ex )
    {
      throw writeError( ex );
    }
  }

  /**
   * Writes a primitive wrapper, String or byte[] as the matching write method does.
   */
  public synchronized void writeObject( Object val )
    throws JMSException
  {
    // Each type goes to its typed writer, e.g. Integer 7 becomes four bytes through writeInt; null
    // fails every instanceof test and reaches the explicit null check.
    if ( val instanceof Boolean )
      writeBoolean( ( (Boolean) val ).booleanValue() );
    else if ( val instanceof Byte )
      writeByte( ( (Byte) val ).byteValue() );
    else if ( val instanceof Short )
      writeShort( ( (Short) val ).shortValue() );
    else if ( val instanceof Character )
      writeChar( ( (Character) val ).charValue() );
    else if ( val instanceof Integer )
      writeInt( ( (Integer) val ).intValue() );
    else if ( val instanceof Long )
      writeLong( ( (Long) val ).longValue() );
    else if ( val instanceof Float )
      writeFloat( ( (Float) val ).floatValue() );
    else if ( val instanceof Double )
      writeDouble( ( (Double) val ).doubleValue() );
    else if ( val instanceof String )
      writeUTF( (String) val );
    else if ( val instanceof byte[] )
      writeBytes( (byte[]) val );
    else if ( val == null )
      throw new NullPointerException( ErrorCodes.getMessage( ErrorCodes.NULL_OBJECT, this, "writeObject" ) );
    else
      throw new MessageFormatException( ErrorCodes.getMessage( ErrorCodes.BAD_FORMAT, this, val, val.getClass().getName() ) );
  }

  /**
   * Makes the body read-only and starts reading at its beginning.
   */
  public synchronized void reset()
    throws JMSException
  {
    setReadOnly( true );
  }

  public synchronized void clearBody()
    throws JMSException
  {
    super.clearBody();
    // The old bytes are dropped and a fresh empty buffer takes their place.
    toWrite( null );
  }

  synchronized void setReadOnly( boolean readOnly )
  {
    // The bytes must be captured before switching, because toRead and toWrite discard the current
    // streams; going back to writable keeps them, and new writes append after them.
    byte[] data = content();
    super.setReadOnly( readOnly );
    if ( readOnly )
      toRead( data );
    else
      toWrite( data );
  }

  //===========================================================================
  // HOOKS
  //===========================================================================

  public int getTypeID()
  {
    return 3;
  }

  protected DorbevelMessage makeSelf()
    throws JMSException
  {
    return new DorbevelBytesMessage();
  }

  protected synchronized void cloneBody( DorbevelMessage ret )
    throws JMSException
  {
    DorbevelBytesMessage bret = (DorbevelBytesMessage) ret;
    // The copy keeps this message's mode; in read mode both messages read the same array, each
    // with its own stream position.
    if ( isReadOnly() )
      bret.toRead( content() );
    else
      bret.toWrite( content() );
  }

  protected synchronized void writeBodyTo( DataOutput out )
    throws IOException
  {
    byte[] data = content();
    // The body is length-prefixed, so a 3-byte body becomes 7 bytes on the wire.
    out.writeInt( data.length );
    out.write( data );
  }

  protected synchronized void readBodyFrom( DataInput in )
    throws IOException
  {
    byte[] data = new byte[in.readInt()];
    in.readFully( data );
    // The received bytes land in write mode, appended to a fresh buffer, until setReadOnly
    // switches them over.
    toWrite( data );
  }

  protected void xmlBody( PrintWriter out )
  {
    // Only the body length is written, not its bytes.
    out.println( "  <bytes length=\"" + content().length + "\" />" );
  }

  //===========================================================================
  // PRIVATE
  //===========================================================================

  private DataInputStream reader()
    throws JMSException
  {
    assertReadable();
    return m_in;
  }

  private DataOutputStream writer()
    throws JMSException
  {
    assertWriteable();
    return m_out;
  }

  private byte[] content()
  {
    // A non-null m_bout means the message is in write mode.
    if ( m_bout != null )
    {
      try
      {
        // Flushing moves everything written through m_out into m_bout before the copy; a flush
        // failure is ignored and the buffer is returned as it stands.
        m_out.flush();
      }
      catch ( IOException ex )
      {
        JMSUtils.reallyDoNothing( ex );
      }
      return m_bout.toByteArray();
    }
    return m_data;
  }

  private void toRead( byte[] data )
  {
    m_data = data;
    m_bout = null;
    m_out = null;
    // Reading always starts at the first byte of the array.
    m_in = new DataInputStream( new ByteArrayInputStream( m_data ) );
  }

  private void toWrite( byte[] data )
  {
    m_data = null;
    m_in = null;
    m_bout = new ByteArrayOutputStream();
    m_out = new DataOutputStream( m_bout );
    // Earlier bytes are copied in first, so later writes append after them.
    if ( data != null )
      m_bout.write( data, 0, data.length );
  }

  private JMSException readError( IOException ex )
  {
    // EOF is kept apart so callers can tell the end of the body from other read failures; either
    // way the cause is linked.
    JMSException ret = ex instanceof EOFException ? new MessageEOFException( ErrorCodes.getMessage( ErrorCodes.PREPARE_FOR_READ, this ) ) : new JMSException( ErrorCodes.getMessage( ErrorCodes.PREPARE_FOR_READ, this ) );
    ret.setLinkedException( ex );
    return ret;
  }

  private JMSException writeError( IOException ex )
  {
    JMSException ret = new JMSException( ErrorCodes.getMessage( ErrorCodes.PREPARE_FOR_WRITE, this ) );
    ret.setLinkedException( ex );
    return ret;
  }

  private synchronized void writeObject( ObjectOutputStream out )
    throws IOException
  {
    // The streams are transient, so m_data is refreshed to carry the body in either mode.
    m_data = content();
    out.defaultWriteObject();
  }

  private void readObject( ObjectInputStream in )
    throws IOException, ClassNotFoundException
  {
    in.defaultReadObject();
    // The mode is rebuilt from the read-only flag; in write mode the bytes go into a new buffer so
    // later writes append.
    if ( isReadOnly() )
      toRead( m_data );
    else
      toWrite( m_data );
  }

  /**
   * The body while it is read; while it is written, m_bout holds it.
   */
  private byte[] m_data;
  /**
   * These streams are rebuilt by readObject instead of being serialized.
   */
  private transient ByteArrayOutputStream m_bout;
  private transient DataOutputStream m_out;
  private transient DataInputStream m_in;

  static final long serialVersionUID = 1L;
}
