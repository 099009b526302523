/*
 * Checks that selectors read JMS header fields through the message's getters rather than as
 * properties, that JMSX and JMS_ properties are read as ordinary properties, and which selectors
 * isIdempotent reports as true.
 */
package com.dorbevel.server.jms.filter;

import static com.dorbevel.server.jms.filter.Messages.message;
import static com.dorbevel.server.jms.filter.Messages.selects;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.jms.DeliveryMode;
import javax.jms.Message;

import org.junit.Test;

import com.dorbevel.server.jms.MessageSelector;

public class HeaderFieldsTest
{
  @Test
  public void headerFieldsAreReadThroughTheirGettersAndDeliveryModeAsAString() throws Exception
  {
    Message m = message( "JMSPriority", Integer.valueOf( 7 ), "JMSType", "order",
      "JMSMessageID", "ID:1", "JMSTimestamp", Long.valueOf( 1000 ), "JMSCorrelationID", "c9",
      "JMSDeliveryMode", Integer.valueOf( DeliveryMode.NON_PERSISTENT ) );
    assertTrue( selects( "JMSPriority > 4 AND JMSType = 'order' AND JMSMessageID = 'ID:1'", m ) );
    assertTrue( selects( "JMSTimestamp BETWEEN 999 AND 1001 AND JMSCorrelationID LIKE 'c%'", m ) );
    // JMSDeliveryMode is compared as the text PERSISTENT or NON_PERSISTENT; a message with no mode
    // set reads as PERSISTENT.
    assertTrue( selects( "JMSDeliveryMode = 'NON_PERSISTENT'", m ) );
    assertTrue( selects( "JMSDeliveryMode = 'PERSISTENT'", message() ) );
    // A bare message's priority is not below 4.
    assertFalse( selects( "JMSPriority < 4", message() ) );
  }

  @Test
  public void headerNamesAreNotPropertiesButJmsxPropertiesAre() throws Exception
  {
    // A property named like a header is not what the selector reads.
    assertFalse( selects( "JMSType = 'x'", message( "jmsType", "x" ) ) );
    assertTrue( selects( "JMSXGroupID = 'g' AND JMS_vendor = 1",
                         message( "JMSXGroupID", "g", "JMS_vendor", Integer.valueOf( 1 ) ) ) );
  }

  @Test
  public void onlySelectorsOnDeliverySetPropertiesMustWaitForDelivery() throws Exception
  {
    // isIdempotent is true when no JMSXDeliveryCount term is involved. A selector reading that
    // property depends on delivery, so it reports false.
    assertTrue( MessageSelector.getSelector( "JMSPriority > 4 AND JMSXGroupID = 'g'" ).isIdempotent() );
    assertTrue( MessageSelector.getSelector( null ).isIdempotent() );
    assertFalse( MessageSelector.getSelector( "a = 1 OR JMSXDeliveryCount > 1" ).isIdempotent() );
  }
}
