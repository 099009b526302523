/*
 * Holds a JMS bytes message body as a byte array in one of two modes. While writable, each write
 * goes to a DataOutputStream, created on first use, that starts with a copy of the body. Once
 * reset or deserialized, each read comes from a DataInputStream over the body. The private read
 * and write helpers run every typed operation and turn an IOException into a JMSException, while
 * bytes() gives the current content for reset and serialization.
 */
package com.dorbevel.server.multicastjms;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;

/**
 * A message whose body is a stream of bytes and primitive values, written while the message is
 * new and read once it has been reset or received: a received copy is always ready to read from
 * the start.
 *
 * @see javax.jms.BytesMessage
 */

public class DorbevelBytesMessage
  extends DorbevelMessage
  implements BytesMessage
{
  /**
   * The content as of the last reset, clearBody or serialization; while writing, newer bytes exist
   * only in written, so bytes() gives the current content.
   */
  protected byte[] body = new byte[0];
  /**
   * True allows only reads and false only writes; reset and deserialization set it, clearBody
   * clears it.
   */
  protected boolean readOnly;

  /**
   * Transient, so a received copy has no stream state and its first read starts at the beginning
   * of body.
   */
  private transient ByteArrayOutputStream written;
  private transient DataOutputStream output;
  private transient DataInputStream input;

  private
  DataOutputStream writer()
    throws JMSException
  {
    if(readOnly)
      throw new MessageNotWriteableException("The body of the message is read-only");

    if(output == null)
    {
      written = new ByteArrayOutputStream();
      output = new DataOutputStream(written);
      // Starting the stream with body keeps earlier content, so new values are appended; after
      // clearBody the body is empty and writing starts from nothing.
      written.write(body, 0, body.length);
    }

    return output;
  }

  private
  DataInputStream reader()
    throws JMSException
  {
    if(!readOnly)
      throw new MessageNotReadableException("The body of the message is write-only");

    // One stream per read phase, so each read continues where the last stopped; reset and
    // clearBody drop it so reading restarts at offset 0.
    if(input == null)
      input = new DataInputStream(new ByteArrayInputStream(body));

    return input;
  }

  private interface Read<T>
  {
    T from(DataInputStream in)
      throws IOException;
  }

  private interface Write
  {
    void to(DataOutputStream out)
      throws IOException;
  }

  /**
   * Every typed read and write passes its stream operation as a lambda, keeping the mode check and
   * exception mapping in one place.
   */
  private
  <T> T read(Read<T> value)
    throws JMSException
  {
    try
    {
      return value.from(reader());
    }
    catch(IOException e)
    {
      throw failure(e);
    }
  }

  private
  void write(Write value)
    throws JMSException
  {
    try
    {
      value.to(writer());
    }
    catch(IOException e)
    {
      throw failure(e);
    }
  }

  private static
  JMSException failure(IOException e)
  {
    // Example: after writeInt(5) and reset the body is the four bytes 0,0,0,5; readInt returns 5,
    // and a second readInt meets EOFException, which becomes MessageEOFException; any other
    // IOException becomes a JMSException with its cause linked.
    JMSException error = e instanceof EOFException ? new MessageEOFException("End of the message body") : new JMSException(e.toString());
    error.setLinkedException(e);
    return error;
  }

  /**
   * The body as written so far.
   */
  private
  byte[] bytes()
  {
    return written == null ? body : written.toByteArray();
  }

  private
  void writeObject(ObjectOutputStream out)
    throws IOException
  {
    // Serialization hook: folds pending writes into body before the default write, because written
    // and output are transient and would be lost.
    body = bytes();
    out.defaultWriteObject();
  }

  private
  void readObject(ObjectInputStream in)
    throws IOException, ClassNotFoundException
  {
    in.defaultReadObject();
    // A received copy is readable at once, and its null input makes the first read start at offset
    // 0.
    readOnly = true;
  }

  public
  long getBodyLength()
    throws JMSException
  {
    // The body length is fixed only once the message is read-only, and it is the full size however
    // much has been read.
    if(!readOnly)
      throw new MessageNotReadableException("The body of the message is write-only");

    return body.length;
  }

  /**
   * Makes the body read-only, to be read from the start.
   */
  public
  void reset()
  {
    // Calling reset again while read-only keeps body as it is but drops input, so reading restarts
    // from the first byte.
    body = bytes();
    written = null;
    output = null;
    input = null;
    readOnly = true;
  }

  public
  void clearBody()
  {
    // Returns to write mode with an empty body and drops both streams, so no earlier position
    // carries over.
    body = new byte[0];
    written = null;
    output = null;
    input = null;
    readOnly = false;
  }

  public
  boolean readBoolean()
    throws JMSException
  {
    return read(DataInputStream::readBoolean);
  }

  public
  byte readByte()
    throws JMSException
  {
    return read(DataInputStream::readByte);
  }

  public
  int readUnsignedByte()
    throws JMSException
  {
    return read(DataInputStream::readUnsignedByte);
  }

  public
  short readShort()
    throws JMSException
  {
    return read(DataInputStream::readShort);
  }

  public
  int readUnsignedShort()
    throws JMSException
  {
    return read(DataInputStream::readUnsignedShort);
  }

  public
  char readChar()
    throws JMSException
  {
    return read(DataInputStream::readChar);
  }

  public
  int readInt()
    throws JMSException
  {
    return read(DataInputStream::readInt);
  }

  public
  long readLong()
    throws JMSException
  {
    return read(DataInputStream::readLong);
  }

  public
  float readFloat()
    throws JMSException
  {
    return read(DataInputStream::readFloat);
  }

  public
  double readDouble()
    throws JMSException
  {
    return read(DataInputStream::readDouble);
  }

  public
  String readUTF()
    throws JMSException
  {
    return read(in -> in.readUTF());
  }

  /**
   * Reads up to length bytes into value; the number read, or -1 at the end of the body.
   */
  public
  int readBytes(byte[] value, int length)
    throws JMSException
  {
    // Rejects a length the array cannot hold before touching the stream; for example, length 10
    // with a 4-byte array throws IndexOutOfBoundsException.
    if(length < 0 || length > value.length)
      throw new IndexOutOfBoundsException("Length " + length + " for an array of " + value.length);

    int read = read(in -> in.read(value, 0, length));

    // The stream reports the end of the body as a negative count, which is returned as -1; a short
    // last read returns only what remained, for example 3 when 8 were asked.
    return read < 0 ? -1 : read;
  }

  public
  int readBytes(byte[] value)
    throws JMSException
  {
    return readBytes(value, value.length);
  }

  public
  void writeBoolean(boolean value)
    throws JMSException
  {
    write(out -> out.writeBoolean(value));
  }

  public
  void writeByte(byte value)
    throws JMSException
  {
    write(out -> out.writeByte(value));
  }

  public
  void writeShort(short value)
    throws JMSException
  {
    write(out -> out.writeShort(value));
  }

  public
  void writeChar(char value)
    throws JMSException
  {
    write(out -> out.writeChar(value));
  }

  public
  void writeInt(int value)
    throws JMSException
  {
    write(out -> out.writeInt(value));
  }

  public
  void writeLong(long value)
    throws JMSException
  {
    write(out -> out.writeLong(value));
  }

  public
  void writeFloat(float value)
    throws JMSException
  {
    write(out -> out.writeFloat(value));
  }

  public
  void writeDouble(double value)
    throws JMSException
  {
    write(out -> out.writeDouble(value));
  }

  public
  void writeUTF(String value)
    throws JMSException
  {
    write(out -> out.writeUTF(value));
  }

  public
  void writeBytes(byte[] value)
    throws JMSException
  {
    writeBytes(value, 0, value.length);
  }

  public
  void writeBytes(byte[] value, int offset, int length)
    throws JMSException
  {
    // Raw bytes carry no length prefix, so a reader must know how many to take back with
    // readBytes.
    write(out -> out.write(value, offset, length));
  }

  /**
   * Writes a boxed primitive, a String or a byte array as the matching write method does.
   */
  public
  void writeObject(Object value)
    throws JMSException
  {
    // Each boxed type goes to its own write method, a String to writeUTF and a byte array whole;
    // null or any other class throws MessageFormatException and leaves the body unchanged.
    if(value instanceof Boolean)
      writeBoolean(((Boolean) value).booleanValue());
    else if(value instanceof Byte)
      writeByte(((Byte) value).byteValue());
    else if(value instanceof Short)
      writeShort(((Short) value).shortValue());
    else if(value instanceof Character)
      writeChar(((Character) value).charValue());
    else if(value instanceof Integer)
      writeInt(((Integer) value).intValue());
    else if(value instanceof Long)
      writeLong(((Long) value).longValue());
    else if(value instanceof Float)
      writeFloat(((Float) value).floatValue());
    else if(value instanceof Double)
      writeDouble(((Double) value).doubleValue());
    else if(value instanceof String)
      writeUTF((String) value);
    else if(value instanceof byte[])
      writeBytes((byte[]) value);
    else
      throw new MessageFormatException("A bytes message cannot hold a " + (value == null ? "null" : value.getClass().getName()));
  }
}
