package com.dorbevel.server.jms.filter;

import static com.dorbevel.server.jms.filter.Messages.message;
import static com.dorbevel.server.jms.filter.Messages.selects;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.jms.Message;

import org.junit.Test;

/**
 * AND, OR and NOT with unknown: a missing property makes a comparison unknown, and only TRUE
 * selects.
 */
public class ThreeValuedLogicTest
{
  /** t is TRUE, f is FALSE, u (missing property) is unknown. */
  private static final String T = "t = 1";
  private static final String F = "t = 2";
  private static final String U = "u = 1";

  private final Message msg = message( "t", Integer.valueOf( 1 ) );

  private boolean select( String selector ) throws Exception
  {
    return selects( selector, msg );
  }

  @Test
  public void andIsTrueOnlyWhenBothAreTrueAndFalseWinsOverUnknown() throws Exception
  {
    assertTrue( select( T + " AND " + T ) );
    assertFalse( select( T + " AND " + U ) );
    assertFalse( select( U + " AND " + T ) );
    // FALSE AND unknown is FALSE, so its negation selects; TRUE AND unknown stays unknown.
    assertTrue( select( "NOT (" + F + " AND " + U + ")" ) );
    assertTrue( select( "NOT (" + U + " AND " + F + ")" ) );
    assertFalse( select( "NOT (" + T + " AND " + U + ")" ) );
  }

  @Test
  public void orIsTrueWhenEitherIsTrueAndUnknownOtherwiseUnlessBothAreFalse() throws Exception
  {
    assertTrue( select( U + " OR " + T ) );
    assertTrue( select( T + " OR " + U ) );
    assertFalse( select( F + " OR " + U ) );
    // FALSE OR unknown is unknown: neither it nor its negation selects.
    assertFalse( select( "NOT (" + F + " OR " + U + ")" ) );
    assertTrue( select( "NOT (" + F + " OR " + F + ")" ) );
  }

  @Test
  public void notOfUnknownIsUnknownAndComparisonsWithAMissingPropertyAreUnknown() throws Exception
  {
    assertFalse( select( U ) );
    assertFalse( select( "NOT " + U ) );
    assertFalse( select( "u <> 1" ) );
    assertFalse( select( "NOT u <> 1" ) );
    assertTrue( select( "NOT NOT " + T ) );
    assertTrue( select( "NOT " + F ) );
  }

  @Test
  public void notBindsTighterThanAndWhichBindsTighterThanOr() throws Exception
  {
    // TRUE OR (FALSE AND FALSE), not (TRUE OR FALSE) AND FALSE.
    assertTrue( select( T + " OR " + F + " AND " + F ) );
    assertFalse( select( "(" + T + " OR " + F + ") AND " + F ) );
    // (NOT FALSE) AND TRUE.
    assertTrue( select( "NOT " + F + " AND " + T ) );
    assertTrue( select( "TRUE" ) );
    assertFalse( select( "false" ) );
  }

  @Test
  public void aBooleanPropertyStandsAsAConditionAndAnyOtherValueFailsIt() throws Exception
  {
    Message m = message( "flag", Boolean.TRUE, "text", "yes" );
    assertTrue( selects( "flag", m ) );
    assertTrue( selects( "flag = TRUE AND NOT missing IS NOT NULL", m ) );
    assertFalse( selects( "text", m ) );
    assertFalse( selects( "NOT text", m ) );
    assertFalse( selects( "text OR flag", m ) );
  }
}
