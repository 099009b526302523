/*
 * Checks BETWEEN, IN and IS NULL in selectors, and how a missing property makes a result unknown.
 * Unknown never selects, not even under NOT, except where one operand alone decides the result.
 */
package com.dorbevel.server.jms.filter;

import static com.dorbevel.server.jms.filter.Messages.message;
import static com.dorbevel.server.jms.filter.Messages.selects;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.jms.Message;

import org.junit.Test;

public class BetweenInIsNullTest
{
  /**
   * Builds a message with a single age property of whatever type the test passes.
   */
  private static Message age( Object value )
  {
    return message( "age", value );
  }

  @Test
  public void betweenIncludesBothBoundsAndNotBetweenIsItsNegation() throws Exception
  {
    assertTrue( selects( "age BETWEEN 15 AND 19", age( Integer.valueOf( 15 ) ) ) );
    assertTrue( selects( "age BETWEEN 15 AND 19", age( Integer.valueOf( 19 ) ) ) );
    assertFalse( selects( "age BETWEEN 15 AND 19", age( Integer.valueOf( 20 ) ) ) );
    assertFalse( selects( "age NOT BETWEEN 15 AND 19", age( Integer.valueOf( 17 ) ) ) );
    assertTrue( selects( "age NOT BETWEEN 15 AND 19", age( Integer.valueOf( 14 ) ) ) );
    // Bounds are expressions and compare after numeric promotion.
    assertTrue( selects( "age BETWEEN 10 + 5 AND 2 * 9.5", age( Double.valueOf( 18.9 ) ) ) );
    // Parses as (age BETWEEN 1 AND 2) AND age > 0: the first AND belongs to BETWEEN. The long 2
    // meets the upper bound.
    assertTrue( selects( "age BETWEEN 1 AND 2 AND age > 0", age( Long.valueOf( 2 ) ) ) );
  }

  @Test
  public void betweenWithANullIsUnknownUnlessABoundAloneDecides() throws Exception
  {
    Message none = message();
    // With age missing, both BETWEEN and NOT BETWEEN are unknown, so neither selects.
    assertFalse( selects( "age BETWEEN 1 AND 2", none ) );
    assertFalse( selects( "age NOT BETWEEN 1 AND 2", none ) );
    // missing <= 9 is unknown but 9 <= 2 is FALSE, so the whole is FALSE and NOT selects.
    assertTrue( selects( "age NOT BETWEEN missing AND 2", age( Integer.valueOf( 9 ) ) ) );
    // Here 9 <= 20 is true, so the conjunction stays unknown, NOT of unknown is unknown, and
    // nothing is selected.
    assertFalse( selects( "age NOT BETWEEN missing AND 20", age( Integer.valueOf( 9 ) ) ) );
  }

  @Test
  public void inIsTrueForAListedStringAndUnknownForNull() throws Exception
  {
    String in = "Country IN ('UK', 'US', 'France')";
    String notIn = "Country NOT IN ('UK', 'US', 'France')";
    assertTrue( selects( in, message( "Country", "UK" ) ) );
    assertFalse( selects( in, message( "Country", "Peru" ) ) );
    // IN compares strings case-sensitively, so "uk" is not "UK".
    assertFalse( selects( in, message( "Country", "uk" ) ) );
    assertTrue( selects( notIn, message( "Country", "Peru" ) ) );
    assertFalse( selects( notIn, message( "Country", "US" ) ) );
    // A missing Country makes both IN and NOT IN unknown.
    assertFalse( selects( in, message() ) );
    assertFalse( selects( notIn, message() ) );
    assertTrue( selects( "c IN ('x')", message( "c", "x" ) ) );
  }

  @Test
  public void isNullTestsForAMissingPropertyOrNullHeaderAndIsNeverUnknown() throws Exception
  {
    Message m = message( "prop", "v" );
    assertTrue( selects( "missing IS NULL", m ) );
    assertFalse( selects( "prop IS NULL", m ) );
    assertTrue( selects( "prop IS NOT NULL", m ) );
    assertFalse( selects( "missing IS NOT NULL", m ) );
    // An unset header such as JMSCorrelationID counts as NULL, in the same way as a missing
    // property.
    assertTrue( selects( "JMSCorrelationID IS NULL", m ) );
    assertTrue( selects( "JMSCorrelationID is not null", message( "JMSCorrelationID", "c1" ) ) );
  }
}
