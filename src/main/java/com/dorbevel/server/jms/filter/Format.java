package com.dorbevel.server.jms.filter;

import java.util.HashMap;
import java.util.Map;

/**
 * The fields of a JMS message as a selector sees them. The header fields have fixed types, and
 * JMSDeliveryMode reads as the String 'PERSISTENT' or 'NON_PERSISTENT'. Of the headers, JMS 1.1
 * lets a selector read only JMSDeliveryMode, JMSPriority, JMSMessageID, JMSTimestamp,
 * JMSCorrelationID and JMSType. Every other name beginning with JMS is no field, unless it is a
 * JMSX or JMS_ property; all other names are properties, typed by their values.
 */
final class Format
{
  private static final FormatField PROPERTY = new FormatField( FormatField.DYNAMIC, true );

  private static final Map s_headers = new HashMap();

  static
  {
    header( "JMSDeliveryMode", FormatField.STRING, true );
    header( "JMSPriority", FormatField.INTEGER, true );
    header( "JMSMessageID", FormatField.STRING, true );
    header( "JMSTimestamp", FormatField.LONG, true );
    header( "JMSCorrelationID", FormatField.STRING, true );
    header( "JMSType", FormatField.STRING, true );
    header( "JMSDestination", FormatField.DYNAMIC, false );
    header( "JMSReplyTo", FormatField.DYNAMIC, false );
    header( "JMSExpiration", FormatField.LONG, false );
    header( "JMSRedelivered", FormatField.BOOLEAN, false );
  }

  private static void header( String name, int type, boolean selectable )
  {
    s_headers.put( name, new FormatField( type, selectable ) );
  }

  /**
   * Returns null for a name that is no field of a message.
   */
  FormatField lookupField( String name )
  {
    FormatField field = (FormatField) s_headers.get( name );
    if ( field != null )
      return field;
    if ( name.startsWith( "JMS" ) && !name.startsWith( "JMSX" ) && !name.startsWith( "JMS_" ) )
      return null;
    return PROPERTY;
  }
}
