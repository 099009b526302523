/*
 * Holds one string as the body: setText stores it only while the message is writable, clearBody
 * sets it to null and cloneBody shares it, and writeBodyTo and readBodyFrom move it as one packed
 * value.
 */
package com.dorbevel.server.jms;

import com.dorbevel.xml.XMLUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.PrintWriter;

import javax.jms.JMSException;
import javax.jms.TextMessage;

/**
 * A message whose body is one string.
 */
public final class DorbevelTextMessage
  extends DorbevelMessage
  implements TextMessage
{
  DorbevelTextMessage()
    throws JMSException
  {
  }

  public synchronized String getText()
    throws JMSException
  {
    return m_text;
  }

  public synchronized void setText( String text )
    throws JMSException
  {
    assertWriteable();
    m_text = text;
  }

  public synchronized void clearBody()
    throws JMSException
  {
    super.clearBody();
    m_text = null;
  }

  public int getTypeID()
  {
    return 6;
  }

  protected DorbevelMessage makeSelf()
    throws JMSException
  {
    return new DorbevelTextMessage();
  }

  /**
   * The clone shares the string, which cannot change.
   */
  protected synchronized void cloneBody( DorbevelMessage ret )
    throws JMSException
  {
    ( (DorbevelTextMessage) ret ).m_text = m_text;
  }

  protected void writeBodyTo( DataOutput out )
    throws IOException
  {
    JMSUtils.packWrite( m_text, out );
  }

  protected void readBodyFrom( DataInput in )
    throws IOException
  {
    // The packed value is cast back to String, because writeBodyTo packed a string or null.
    m_text = (String) JMSUtils.packRead( in );
  }

  protected void xmlBody( PrintWriter out )
  {
    // The text is XML-encoded, and a null text gives an empty element, the same as an empty
    // string.
    out.println( "  <text>" + ( m_text == null ? "" : XMLUtils.encode( m_text ) ) + "</text>" );
  }

  private String m_text = null;

  static final long serialVersionUID = 1L;
}
