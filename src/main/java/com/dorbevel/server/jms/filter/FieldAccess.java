package com.dorbevel.server.jms.filter;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;

/**
 * Reads one field from a message: a header through its getter, anything else through
 * getObjectProperty, which gives null for a property the message lacks.
 */
final class FieldAccess
{
  private final String m_name;

  FieldAccess( String name )
  {
    m_name = name;
  }

  Object get( Message msg ) throws QueryTypeException
  {
    try
    {
      switch ( m_name )
      {
        case "JMSDeliveryMode":
          return ( msg.getJMSDeliveryMode() == DeliveryMode.PERSISTENT ) ? "PERSISTENT"
                                                                          : "NON_PERSISTENT";
        case "JMSPriority":
          return Integer.valueOf( msg.getJMSPriority() );
        case "JMSMessageID":
          return msg.getJMSMessageID();
        case "JMSTimestamp":
          return Long.valueOf( msg.getJMSTimestamp() );
        case "JMSCorrelationID":
          return msg.getJMSCorrelationID();
        case "JMSType":
          return msg.getJMSType();
        default:
          return msg.getObjectProperty( m_name );
      }
    }
    catch ( JMSException ex )
    {
      throw new QueryTypeException( "cannot read " + m_name + ": " + ex );
    }
  }

  /**
   * True for the JMSX properties the provider sets when it delivers a message, whose values at
   * delivery differ from those at sending.
   */
  boolean changesOnDelivery()
  {
    return m_name.equals( "JMSXDeliveryCount" ) || m_name.equals( "JMSXConsumerTXID" )
      || m_name.equals( "JMSXRcvTimestamp" );
  }
}
