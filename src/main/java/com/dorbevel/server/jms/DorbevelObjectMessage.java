package com.dorbevel.server.jms;

import com.dorbevel.xml.XMLUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.MessageFormatException;
import javax.jms.ObjectMessage;

/**
 * A message whose body is a serializable object. The object is serialized when it is set, so
 * later changes to it do not change the message, and every getObject returns a new copy, loaded
 * through the calling thread's context class loader.
 */
public final class DorbevelObjectMessage
  extends DorbevelMessage
  implements ObjectMessage
{
  DorbevelObjectMessage()
    throws JMSException
  {
  }

  public synchronized Serializable getObject()
    throws JMSException
  {
    if ( m_data == null )
      return null;
    try
    {
      return (Serializable) JMSUtils.toSerializable( m_data );
    }
    catch ( IOException ex )
    {
      MessageFormatException ret = new MessageFormatException( ErrorCodes.getMessage( ErrorCodes.BAD_FORMAT, this, "body", JMSUtils.pp( ex ) ) );
      ret.setLinkedException( ex );
      throw ret;
    }
  }

  public synchronized void setObject( Serializable obj )
    throws JMSException
  {
    assertWriteable();
    try
    {
      m_data = obj == null ? null : JMSUtils.toBytes( obj );
    }
    catch ( IOException ex )
    {
      MessageFormatException ret = new MessageFormatException( ErrorCodes.getMessage( ErrorCodes.NOT_SERIALIZABLE, this, obj ) );
      ret.setLinkedException( ex );
      throw ret;
    }
  }

  public synchronized void clearBody()
    throws JMSException
  {
    super.clearBody();
    m_data = null;
  }

  public int getTypeID()
  {
    return 4;
  }

  protected DorbevelMessage makeSelf()
    throws JMSException
  {
    return new DorbevelObjectMessage();
  }

  protected synchronized void cloneBody( DorbevelMessage ret )
    throws JMSException
  {
    ( (DorbevelObjectMessage) ret ).m_data = m_data;
  }

  protected void writeBodyTo( DataOutput out )
    throws IOException
  {
    JMSUtils.packWrite( m_data, out );
  }

  protected void readBodyFrom( DataInput in )
    throws IOException
  {
    m_data = (byte[]) JMSUtils.packRead( in );
  }

  protected void xmlBody( PrintWriter out )
  {
    String text;
    try
    {
      text = String.valueOf( getObject() );
    }
    catch ( JMSException ex )
    {
      text = JMSUtils.pp( ex );
    }
    out.println( "  <object>" + XMLUtils.encode( text ) + "</object>" );
  }

  /**
   * The serialized object; never changed in place, so copies may share it.
   */
  private byte[] m_data = null;

  static final long serialVersionUID = 1L;
}
