/*
 * Holds a message's header fields, its properties and its read-only flags, and turns the message
 * into a byte form and back. writeTo writes the subclass type byte, then the header fields in a
 * fixed order, then the properties, then the body hook; readMessage reads the type byte to pick
 * the class and then calls readFrom, which must read the fields in the same order. getSize caches
 * the length of that byte form. pageOut relies on that cache to keep the size after it drops the
 * body, and pageIn copies the body back from a stored copy. cloneMessage builds a deep copy
 * through the makeSelf and cloneBody hooks.
 */
package com.dorbevel.server.jms;

import com.dorbevel.xml.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;

/**
 * A JMS message: the header fields, the properties and, in the subclasses, a body. The subclasses
 * give the type number that starts the byte form (writeTo, readMessage: never 0 or 7, which
 * persistence files use for other records), write and read their body, copy it (cloneBody) and
 * create an empty message of their type (makeSelf). A message a consumer receives has read-only
 * properties and body until clearProperties and clearBody; a browsed one has a read-only header
 * too. The broker may page a stored body out to its persistence file and in again.
 */
public class DorbevelMessage
  implements Message, Serializable
{
  DorbevelMessage()
    throws JMSException
  {
  }

  //===========================================================================
  // HEADER
  //===========================================================================

  public synchronized String getJMSMessageID()
    throws JMSException
  {
    // When the producer disabled message IDs, the broker ID stays in m_id (see getID) but the JMS
    // getter reports null.
    return m_noMsgID ? null : m_id;
  }

  public synchronized void setJMSMessageID( String id )
    throws JMSException
  {
    assertHdrWriteable();
    m_id = id;
    // Setting an ID through the JMS setter makes it visible again, even if the broker had hidden
    // it.
    m_noMsgID = false;
  }

  public synchronized long getJMSTimestamp()
    throws JMSException
  {
    return m_timestamp;
  }

  public synchronized void setJMSTimestamp( long timestamp )
    throws JMSException
  {
    assertHdrWriteable();
    m_timestamp = timestamp;
  }

  public synchronized byte[] getJMSCorrelationIDAsBytes()
    throws JMSException
  {
    // getBytes and the String constructor in the setter both use the platform default charset, so
    // bytes round-trip only for text that charset can represent.
    return m_correlationID == null ? null : m_correlationID.getBytes();
  }

  public synchronized void setJMSCorrelationIDAsBytes( byte[] id )
    throws JMSException
  {
    assertHdrWriteable();
    m_correlationID = id == null ? null : new String( id );
  }

  public synchronized String getJMSCorrelationID()
    throws JMSException
  {
    return m_correlationID;
  }

  public synchronized void setJMSCorrelationID( String id )
    throws JMSException
  {
    assertHdrWriteable();
    m_correlationID = id;
  }

  public synchronized Destination getJMSReplyTo()
    throws JMSException
  {
    return m_replyTo;
  }

  public synchronized void setJMSReplyTo( Destination replyTo )
    throws JMSException
  {
    assertHdrWriteable();
    m_replyTo = replyTo;
  }

  public synchronized Destination getJMSDestination()
    throws JMSException
  {
    return m_dest;
  }

  public synchronized void setJMSDestination( Destination dest )
    throws JMSException
  {
    assertHdrWriteable();
    m_dest = dest;
  }

  public synchronized int getJMSDeliveryMode()
    throws JMSException
  {
    return m_deliveryMode;
  }

  public synchronized void setJMSDeliveryMode( int mode )
    throws JMSException
  {
    assertHdrWriteable();
    m_deliveryMode = mode;
  }

  public synchronized boolean getJMSRedelivered()
    throws JMSException
  {
    return m_redelivered;
  }

  public synchronized void setJMSRedelivered( boolean redelivered )
    throws JMSException
  {
    // Unlike the other header setters, this one has no header check, so the redelivered flag can
    // still be changed on a browsed message.
    m_redelivered = redelivered;
  }

  public synchronized String getJMSType()
    throws JMSException
  {
    return m_type;
  }

  public synchronized void setJMSType( String type )
    throws JMSException
  {
    assertHdrWriteable();
    m_type = type;
  }

  public synchronized long getJMSExpiration()
    throws JMSException
  {
    return m_expiration;
  }

  public synchronized void setJMSExpiration( long expiration )
    throws JMSException
  {
    assertHdrWriteable();
    m_expiration = expiration;
  }

  public synchronized int getJMSPriority()
    throws JMSException
  {
    return m_priority;
  }

  public synchronized void setJMSPriority( int priority )
    throws JMSException
  {
    assertHdrWriteable();
    m_priority = priority;
  }

  //===========================================================================
  // PROPERTIES
  //===========================================================================

  public synchronized void clearProperties()
    throws JMSException
  {
    // Clearing is allowed even while the properties are read-only, and it makes them writable
    // again.
    m_props.clear();
    m_propsReadOnly = false;
    // The delivery count lives in a field as well as in the properties, so it is put back after
    // the clear and survives clearProperties.
    m_props.force( "JMSXDeliveryCount", new Integer( m_deliveryCount ) );
  }

  public synchronized boolean propertyExists( String name )
    throws JMSException
  {
    return m_props.itemExists( name );
  }

  public synchronized boolean getBooleanProperty( String name )
    throws JMSException
  {
    return m_props.getBoolean( name );
  }

  public synchronized byte getByteProperty( String name )
    throws JMSException
  {
    return m_props.getByte( name );
  }

  public synchronized short getShortProperty( String name )
    throws JMSException
  {
    return m_props.getShort( name );
  }

  public synchronized int getIntProperty( String name )
    throws JMSException
  {
    return m_props.getInt( name );
  }

  public synchronized long getLongProperty( String name )
    throws JMSException
  {
    return m_props.getLong( name );
  }

  public synchronized float getFloatProperty( String name )
    throws JMSException
  {
    return m_props.getFloat( name );
  }

  public synchronized double getDoubleProperty( String name )
    throws JMSException
  {
    return m_props.getDouble( name );
  }

  public synchronized String getStringProperty( String name )
    throws JMSException
  {
    return m_props.getString( name );
  }

  public synchronized Object getObjectProperty( String name )
    throws JMSException
  {
    return m_props.getObject( name );
  }

  public synchronized Enumeration getPropertyNames()
    throws JMSException
  {
    return m_props.getMapNames();
  }

  public synchronized void setBooleanProperty( String name, boolean val )
    throws JMSException
  {
    m_props.setBoolean( name, val );
  }

  public synchronized void setByteProperty( String name, byte val )
    throws JMSException
  {
    m_props.setByte( name, val );
  }

  public synchronized void setShortProperty( String name, short val )
    throws JMSException
  {
    m_props.setShort( name, val );
  }

  public synchronized void setIntProperty( String name, int val )
    throws JMSException
  {
    m_props.setInt( name, val );
  }

  public synchronized void setLongProperty( String name, long val )
    throws JMSException
  {
    m_props.setLong( name, val );
  }

  public synchronized void setFloatProperty( String name, float val )
    throws JMSException
  {
    m_props.setFloat( name, val );
  }

  public synchronized void setDoubleProperty( String name, double val )
    throws JMSException
  {
    m_props.setDouble( name, val );
  }

  public synchronized void setStringProperty( String name, String val )
    throws JMSException
  {
    m_props.setString( name, val );
  }

  public synchronized void setObjectProperty( String name, Object val )
    throws JMSException
  {
    m_props.setObject( name, val );
  }

  /**
   * Sets a property whatever the state of the message, as the provider sets JMSX properties.
   */
  synchronized void forceObjectProperty( String name, Object val )
  {
    m_props.force( name, val );
  }

  /**
   * The JMSX properties this provider supports.
   */
  static Enumeration getJMSXPropertyNames()
  {
    // Each call returns a new enumeration over the fixed name array.
    return Collections.enumeration( Arrays.asList( JMSX_NAMES ) );
  }

  //===========================================================================
  // ACKNOWLEDGE AND BODY
  //===========================================================================

  /**
   * Acknowledges every message the receiving session has delivered so far (client acknowledge
   * mode); in the other modes nothing happens.
   */
  public void acknowledge()
    throws JMSException
  {
    // The method is not synchronized, so m_sess is read once; the null check and the call then use
    // the same session even if setSession runs in between.
    DorbevelSession sess = m_sess;
    // A message that no session has received, such as one the application built itself, has no
    // session, and acknowledging it fails.
    if ( sess == null )
      throw new javax.jms.IllegalStateException( ErrorCodes.getMessage( ErrorCodes.CANNOT_ACKNOWLEDGE, this ) );
    sess.acknowledge();
  }

  /**
   * Empties the body and makes it writable; subclasses clear their own body after calling this.
   */
  public synchronized void clearBody()
    throws JMSException
  {
    // Only the flag is reset here; subclasses override this to empty their body, and pageOut
    // relies on that override to drop the body.
    m_readOnly = false;
  }

  //===========================================================================
  // SUBCLASS HOOKS (the plain message has no body)
  //===========================================================================

  public int getTypeID()
  {
    // This value must match a case in readMessage; 1 gives back a plain DorbevelMessage.
    return 1;
  }

  protected DorbevelMessage makeSelf()
    throws JMSException
  {
    // cloneMessage calls this, so each subclass must return a new instance of its own class, or a
    // copy would change type.
    return new DorbevelMessage();
  }

  protected void cloneBody( DorbevelMessage ret )
    throws JMSException
  {
  }

  protected void writeBodyTo( DataOutput out )
    throws IOException
  {
  }

  protected void readBodyFrom( DataInput in )
    throws IOException
  {
  }

  protected void xmlBody( PrintWriter out )
  {
  }

  /**
   * Writes named values as a tag of property elements.
   */
  protected final void xmlProperties( PrintWriter out, String tag, PropertyMap map )
  {
    out.println( "  <" + tag + ">" );
    for ( Iterator iter = map.names(); iter.hasNext(); )
    {
      String name = (String) iter.next();
      Object val = null;
      try
      {
        // If reading a value fails, val stays null and the entry is written with type "null".
        val = map.getObject( name );
      }
      catch ( JMSException ex )
      {
        JMSUtils.reallyDoNothing( ex );
      }
      // The type is the simple class name of the value; for example, a java.lang.Integer gives
      // "Integer", and a byte array gives "byte[]".
      String type = val == null ? "null" : val instanceof byte[] ? "byte[]" : val.getClass().getName().substring( val.getClass().getName().lastIndexOf( '.' ) + 1 );
      // Byte arrays are shown by length only; for example, three bytes give the text "3 bytes".
      String text = val instanceof byte[] ? ( (byte[]) val ).length + " bytes" : String.valueOf( val );
      out.println( "    <property name=\"" + XMLUtils.encode( name ) + "\" type=\"" + type + "\" value=\"" + XMLUtils.encode( text ) + "\" />" );
    }
    out.println( "  </" + tag + ">" );
  }

  //===========================================================================
  // READ-ONLY STATE
  //===========================================================================

  /**
   * The body of a received or browsed message is read-only until clearBody.
   */
  synchronized void setReadOnly( boolean readOnly )
  {
    m_readOnly = readOnly;
  }

  /**
   * The header and properties of a browsed message are read-only.
   */
  synchronized void setHdrReadOnly( boolean readOnly )
  {
    m_hdrReadOnly = readOnly;
    // A browsed message gets read-only properties too, so one call locks both.
    m_propsReadOnly = readOnly;
  }

  synchronized void setPropsReadOnly( boolean readOnly )
  {
    m_propsReadOnly = readOnly;
  }

  synchronized boolean isReadOnly()
  {
    return m_readOnly;
  }

  protected final synchronized void assertWriteable()
    throws JMSException
  {
    if ( m_readOnly )
      throw new MessageNotWriteableException( ErrorCodes.getMessage( ErrorCodes.BODY_NOT_WRITEABLE, this ) );
  }

  /**
   * For bodies that are written first and read after reset (bytes and stream messages).
   */
  protected final synchronized void assertReadable()
    throws JMSException
  {
    // Readable means the read-only flag is set: bytes and stream bodies are written while the flag
    // is false and read once it is true.
    if ( !m_readOnly )
      throw new MessageNotReadableException( ErrorCodes.getMessage( ErrorCodes.BODY_NOT_READABLE, this ) );
  }

  final synchronized void assertPropsWriteable()
    throws JMSException
  {
    if ( m_propsReadOnly )
      throw new MessageNotWriteableException( ErrorCodes.getMessage( ErrorCodes.PROPS_NOT_WRITEABLE, this ) );
  }

  private void assertHdrWriteable()
    throws JMSException
  {
    if ( m_hdrReadOnly )
      throw new MessageNotWriteableException( ErrorCodes.getMessage( ErrorCodes.PROPS_NOT_WRITEABLE, this ) );
  }

  //===========================================================================
  // BROKER STATE
  //===========================================================================

  /**
   * The ID the broker keeps the message under; set on every send, even when the producer
   * disables JMSMessageID.
   */
  synchronized String getID()
  {
    // Unlike getJMSMessageID, this ignores m_noMsgID and always returns the stored ID, which may
    // be null before the first send.
    return m_id;
  }

  synchronized void setID( String id, boolean noMsgID )
  {
    m_id = id;
    // The caller decides whether the ID is hidden from the JMS getter.
    m_noMsgID = noMsgID;
  }

  synchronized long getExpiration()
  {
    return m_expiration;
  }

  synchronized int priority()
  {
    return m_priority;
  }

  synchronized int getDeliveryCount()
  {
    return m_deliveryCount;
  }

  synchronized void setDeliveryCount( int count )
  {
    m_deliveryCount = count;
    // Keeps the field and the JMSXDeliveryCount property in step; clearProperties rebuilds the
    // property from the field.
    m_props.force( "JMSXDeliveryCount", new Integer( count ) );
  }

  /**
   * The ID of the topic subscription a copy of a published message is kept for.
   */
  synchronized String getConsumer()
  {
    return m_consumer;
  }

  synchronized void setConsumer( String consumer )
  {
    m_consumer = consumer;
  }

  /**
   * The session that received the message, which acknowledge acknowledges.
   */
  void setSession( DorbevelSession sess )
  {
    m_sess = sess;
  }

  synchronized boolean isPaged()
  {
    return m_paged;
  }

  /**
   * Drops the body from memory; the broker reads it back from the persistence file (pageIn).
   */
  synchronized void pageOut()
    throws JMSException
  {
    // The size is computed and cached before the body is dropped; a later getSize would otherwise
    // measure the message without its body.
    getSize();
    // clearBody resets the read-only flag, so the flag is saved first and restored afterwards;
    // paging out does not change whether the body is writable.
    boolean readOnly = m_readOnly;
    clearBody();
    m_readOnly = readOnly;
    m_paged = true;
  }

  /**
   * Takes the body back from the stored copy of the message.
   */
  synchronized void pageIn( DorbevelMessage stored )
    throws JMSException
  {
    boolean readOnly = m_readOnly;
    // The stored copy writes its body into this message.
    stored.cloneBody( this );
    // The flag saved before the copy is put back, so after pageIn the flag is the same as before
    // it.
    setReadOnly( readOnly );
    m_paged = false;
  }

  /**
   * The size of the byte form, as the store statistics count it.
   */
  synchronized int getSize()
  {
    // Zero means not yet measured. The field is transient, so the size is measured again after
    // Java deserialization. If serialization throws, 0 is returned and the next call tries again.
    if ( m_size == 0 )
    {
      try
      {
        // Writes the whole message, body included, just to learn its length; the result is cached,
        // so later body changes do not change the size returned.
        m_size = toBytes().length;
      }
      catch ( IOException ex )
      {
        JMSUtils.reallyDoNothing( ex );
      }
    }
    return m_size;
  }

  /**
   * A copy of the whole message, body included, that shares nothing changeable with this one.
   */
  synchronized DorbevelMessage cloneMessage()
    throws JMSException
  {
    // makeSelf gives a new instance of the same subclass, so cloneBody can fill in a body of the
    // matching kind.
    DorbevelMessage ret = makeSelf();
    ret.m_id = m_id;
    ret.m_noMsgID = m_noMsgID;
    ret.m_timestamp = m_timestamp;
    ret.m_correlationID = m_correlationID;
    ret.m_replyTo = m_replyTo;
    ret.m_dest = m_dest;
    ret.m_deliveryMode = m_deliveryMode;
    ret.m_redelivered = m_redelivered;
    ret.m_type = m_type;
    ret.m_expiration = m_expiration;
    ret.m_priority = m_priority;
    ret.m_deliveryCount = m_deliveryCount;
    ret.m_consumer = m_consumer;
    ret.m_size = m_size;
    // The properties are copied into the copy's own map rather than shared.
    m_props.copyInto( ret.m_props );
    cloneBody( ret );
    // Copied after cloneBody. A paged-out source has an empty body, so its copy is marked paged as
    // well and needs pageIn too.
    ret.m_paged = m_paged;
    // The session and the header and property read-only flags are not copied, so the copy cannot
    // be acknowledged and starts with a writable header and properties.
    ret.m_readOnly = m_readOnly;
    return ret;
  }

  //===========================================================================
  // BYTE FORM
  //===========================================================================

  synchronized void writeTo( DataOutput out )
    throws IOException
  {
    // The type byte comes first because readMessage reads it to choose the class before readFrom
    // runs; the fields that follow must stay in the same order as readFrom.
    out.writeByte( getTypeID() );
    JMSUtils.packWrite( m_id, out );
    out.writeBoolean( m_noMsgID );
    out.writeLong( m_timestamp );
    JMSUtils.packWrite( m_correlationID, out );
    JMSUtils.cuteWrite( m_replyTo, out );
    JMSUtils.cuteWrite( m_dest, out );
    out.writeInt( m_deliveryMode );
    out.writeBoolean( m_redelivered );
    JMSUtils.packWrite( m_type, out );
    out.writeLong( m_expiration );
    out.writeInt( m_priority );
    out.writeInt( m_deliveryCount );
    JMSUtils.packWrite( m_consumer, out );
    // The read-only flags and the paged flag are not written, so a message read back starts
    // writable and not paged.
    m_props.writeTo( out );
    writeBodyTo( out );
  }

  private void readFrom( DataInput in )
    throws IOException
  {
    // Called only from readMessage, after the type byte has been consumed; each read mirrors one
    // write in writeTo.
    m_id = (String) JMSUtils.packRead( in );
    m_noMsgID = in.readBoolean();
    m_timestamp = in.readLong();
    m_correlationID = (String) JMSUtils.packRead( in );
    m_replyTo = JMSUtils.cuteRead( in );
    m_dest = JMSUtils.cuteRead( in );
    m_deliveryMode = in.readInt();
    m_redelivered = in.readBoolean();
    m_type = (String) JMSUtils.packRead( in );
    m_expiration = in.readLong();
    m_priority = in.readInt();
    m_deliveryCount = in.readInt();
    m_consumer = (String) JMSUtils.packRead( in );
    m_props.readFrom( in );
    readBodyFrom( in );
  }

  synchronized byte[] toBytes()
    throws IOException
  {
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream( bout );
    writeTo( out );
    // Flushes so that every written byte has reached the array stream before it is copied out.
    out.flush();
    return bout.toByteArray();
  }

  static DorbevelMessage toMessage( byte[] data )
    throws IOException
  {
    return readMessage( new DataInputStream( new ByteArrayInputStream( data ) ) );
  }

  /**
   * Reads a message that writeTo wrote.
   */
  static DorbevelMessage readMessage( DataInput in )
    throws IOException
  {
    byte type = in.readByte();
    DorbevelMessage ret;
    try
    {
      // For example, a leading byte 6 builds an empty DorbevelTextMessage, and readFrom then fills
      // its header, properties and text body. Bytes 0 and 7, and any other value, fall to the
      // default.
      switch ( type )
      {
        case 1:
          ret = new DorbevelMessage();
          break;
        case 2:
          ret = new DorbevelMapMessage();
          break;
        case 3:
          ret = new DorbevelBytesMessage();
          break;
        case 4:
          ret = new DorbevelObjectMessage();
          break;
        case 5:
          ret = new DorbevelStreamMessage();
          break;
        case 6:
          ret = new DorbevelTextMessage();
          break;
        default:
          throw new IOException( ErrorCodes.getMessage( ErrorCodes.INVALID_MESSAGE_TYPE, "readMessage", "" + type ) );
      }
    }
    catch ( JMSException ex )
    {
      // A constructor's JMSException is rethrown as an IOException, so callers of the byte form
      // handle a single exception type.
      throw new IOException( JMSUtils.pp( ex ) );
    }
    ret.readFrom( in );
    return ret;
  }

  //===========================================================================
  // TEXT
  //===========================================================================

  public String toString()
  {
    // Printing or logging a message gives its full XML form, with every header field and property.
    return toXML();
  }

  /**
   * The message as an XML element: header attributes, properties and body.
   */
  public synchronized String toXML()
  {
    StringWriter sw = new StringWriter();
    PrintWriter out = new PrintWriter( sw );
    // The element is named after the simple class name, for example "DorbevelTextMessage"; a
    // missing ID or destination prints as "null", and the optional attributes are left out when
    // their value is null.
    out.println( "<message type=\"" + getClass().getName().substring( getClass().getName().lastIndexOf( '.' ) + 1 ) + "\" id=\"" + XMLUtils.encode( String.valueOf( m_id ) ) + "\""
                 + " destination=\"" + XMLUtils.encode( String.valueOf( m_dest ) ) + "\""
                 + " deliveryMode=\"" + JMSUtils.ppDelMode( m_deliveryMode ) + "\""
                 + " priority=\"" + m_priority + "\""
                 + " timestamp=\"" + m_timestamp + "\""
                 + " expiration=\"" + m_expiration + "\""
                 + ( m_correlationID == null ? "" : " correlationID=\"" + XMLUtils.encode( m_correlationID ) + "\"" )
                 + ( m_replyTo == null ? "" : " replyTo=\"" + XMLUtils.encode( m_replyTo.toString() ) + "\"" )
                 + ( m_type == null ? "" : " type=\"" + XMLUtils.encode( m_type ) + "\"" )
                 + " redelivered=\"" + m_redelivered + "\""
                 + " deliveryCount=\"" + m_deliveryCount + "\""
                 + ( m_consumer == null ? "" : " consumer=\"" + XMLUtils.encode( m_consumer ) + "\"" ) + ">" );
    xmlProperties( out, "properties", m_props );
    // A paged-out body is not in memory, so a marker is written in place of the body.
    if ( m_paged )
      out.println( "  <paged-out />" );
    else
      xmlBody( out );
    out.print( "</message>" );
    out.flush();
    return sw.toString();
  }

  //===========================================================================
  // STATE
  //===========================================================================

  private String m_id = null;
  /**
   * When true, getJMSMessageID hides m_id, though the broker still uses it.
   */
  private boolean m_noMsgID = false;
  private long m_timestamp = 0;
  private String m_correlationID = null;
  private Destination m_replyTo = null;
  private Destination m_dest = null;
  /**
   * New messages default to persistent delivery.
   */
  private int m_deliveryMode = DeliveryMode.PERSISTENT;
  private boolean m_redelivered = false;
  private String m_type = null;
  private long m_expiration = 0;
  /**
   * DEFAULT_PRIORITY comes from the JMS Message interface, where it is 4.
   */
  private int m_priority = DEFAULT_PRIORITY;
  private int m_deliveryCount = 0;
  private String m_consumer = null;
  /**
   * Final, so cloneMessage copies entries into the existing map of the copy instead of replacing
   * it.
   */
  private final PropertyMap m_props = new PropertyMap( this, true );

  /**
   * For bytes and stream bodies, true also means the body is in read mode (see assertReadable).
   */
  private boolean m_readOnly = false;
  private boolean m_propsReadOnly = false;
  private boolean m_hdrReadOnly = false;
  private boolean m_paged = false;
  /**
   * Both fields are transient: the size is measured again when needed, and a message restored by
   * Java deserialization has no session until setSession runs.
   */
  private transient int m_size = 0;
  private transient DorbevelSession m_sess = null;

  /**
   * getJMSXPropertyNames returns these names; only JMSXDeliveryCount is set by code shown here.
   */
  private static final String[] JMSX_NAMES = { "JMSXUserID", "JMSXAppID", "JMSXDeliveryCount", "JMSXGroupID", "JMSXGroupSeq", "JMSXProducerTXID", "JMSXConsumerTXID", "JMSXRcvTimestamp" };

  static final long serialVersionUID = 1L;
}
