package com.dorbevel.server.jms;

import java.io.InvalidObjectException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Vector;

import javax.jms.InvalidSelectorException;
import javax.jms.Message;

import com.dorbevel.server.jms.filter.GeneralException;
import com.dorbevel.server.jms.filter.Query;

/**
 * A consumer's JMS message selector, compiled once by getSelector. No selector, or a blank one,
 * selects every message; otherwise a message is selected when the selector is TRUE for it, not
 * when it is FALSE or unknown. It goes over the wire as its text and is compiled again on arrival.
 */
public final class MessageSelector
  implements Serializable
{
  private final String m_selector;

  /**
   * null for a selector that selects every message.
   */
  private final transient Query m_query;

  private MessageSelector( String selector ) throws InvalidSelectorException
  {
    m_selector = ( selector == null ) ? "" : selector;
    if ( m_selector.trim().length() == 0 )
    {
      m_query = null;
      return;
    }
    m_query = new Query();
    try
    {
      m_query.addQuery( m_selector, this );
    }
    catch ( GeneralException ex )
    {
      throw new InvalidSelectorException( "invalid message selector \"" + m_selector + "\": "
                                          + ex.getMessage() );
    }
  }

  /**
   * @exception InvalidSelectorException selector is not a valid JMS 1.1 selector
   */
  public static MessageSelector getSelector( String selector ) throws InvalidSelectorException
  {
    return new MessageSelector( selector );
  }

  /**
   * A deserialized selector, compiled from its text.
   */
  private Object readResolve() throws ObjectStreamException
  {
    try
    {
      return new MessageSelector( m_selector );
    }
    catch ( InvalidSelectorException ex )
    {
      throw new InvalidObjectException( ex.getMessage() );
    }
  }

  /**
   * Synchronized because the compiled selector keeps the values of its last evaluation.
   */
  public synchronized boolean selects( Message msg )
  {
    if ( m_query == null )
      return true;
    Vector selected = new Vector();
    try
    {
      m_query.eval( msg, selected );
    }
    catch ( GeneralException ex )
    {
      throw new IllegalStateException( ex.toString() );
    }
    return !selected.isEmpty();
  }

  public boolean isSelected( Message msg )
  {
    return selects( msg );
  }

  /**
   * False when the selector reads a field the provider sets on delivery, so that it must be
   * evaluated at delivery rather than when the message is sent.
   */
  public boolean isIdempotent()
  {
    return ( m_query == null ) || m_query.isIdempotent();
  }

  /**
   * The selector as given, "" for none.
   */
  public String getSelectorString()
  {
    return m_selector;
  }

  /**
   * Equal to a selector with the same text, and to the same text given as a String, null standing
   * for no selector, as ConsumerInfo compares a consumer's selector with a requested one.
   */
  public boolean equals( Object obj )
  {
    if ( obj instanceof MessageSelector )
      return m_selector.equals( ( (MessageSelector) obj ).m_selector );
    return ( obj == null || obj instanceof String ) && m_selector.equals( ( obj == null ) ? "" : obj );
  }

  public int hashCode()
  {
    return m_selector.hashCode();
  }

  public String toString()
  {
    return m_selector;
  }
}
