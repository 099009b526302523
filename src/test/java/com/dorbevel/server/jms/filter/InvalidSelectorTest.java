/*
 * Checks which selector strings MessageSelector.getSelector refuses with InvalidSelectorException,
 * whose message must quote the refused text. It also checks that an absent or blank selector
 * selects every message, and that equals compares a selector with a String by its exact text.
 */
package com.dorbevel.server.jms.filter;

import static com.dorbevel.server.jms.filter.Messages.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.jms.InvalidSelectorException;

import org.junit.Test;

import com.dorbevel.server.jms.MessageSelector;

public class InvalidSelectorTest
{
  /**
   * Passes only if parsing throws InvalidSelectorException and the exception's message contains
   * the selector.
   */
  private static void assertInvalid( String selector )
  {
    try
    {
      MessageSelector.getSelector( selector );
      fail( "accepted: " + selector );
    }
    catch ( InvalidSelectorException expected )
    {
      assertTrue( expected.getMessage(), expected.getMessage().contains( selector ) );
    }
  }

  @Test
  public void selectorsOutsideTheGrammarAreRefused()
  {
    // These are syntax and literal errors: unbalanced parentheses, == and !=, an unterminated
    // string, LIKE or IN with non-string operands, and out-of-range numbers such as 3000000000,
    // which lacks L and so overflows int.
    String[] invalid = { "a =", "(a = 1", "a = 1)", "a == 1", "a != 1", "a = 'x", "a = 1 b",
      "a NOT IS NULL", "a IS 5", "1 IS NULL", "a LIKE 5", "a LIKE b", "'a' LIKE 'a'",
      "a IN (1, 2)", "a IN ()", "a IN 'x'", "a BETWEEN 1", "a = #", "a = 0x",
      "a = 3000000000 OR b = 1", "a = 99999999999999999999L", "a = -0x80000000000000001" };
    for ( int i = 0; i < invalid.length; i++ )
      assertInvalid( invalid[i] );
  }

  @Test
  public void selectorsWithUnknownHeadersOrMistypedOperandsAreRefused()
  {
    // These fail type checks while parsing: unsupported headers, LIKE or IN on numeric headers,
    // ordering strings or booleans, a value alone as the whole selector, a multi-character ESCAPE,
    // and a pattern ending in its escape.
    String[] invalid = { "JMSDestination = 'q'", "JMSRedelivered = TRUE", "JMSFoo = 1",
      "JMSPriority LIKE '1%'", "JMSPriority IN ('a')", "JMSType > 'a'", "'a' < 'b'", "TRUE > 1",
      "'a' + 1 = 1", "-JMSType = 1", "NOT 5", "JMSPriority AND TRUE", "1 + 2", "JMSType", "'x'",
      "a LIKE 'x' ESCAPE 'ab'", "a LIKE 'x!' ESCAPE '!'", "a BETWEEN 'a' AND 'b'" };
    for ( int i = 0; i < invalid.length; i++ )
      assertInvalid( invalid[i] );
  }

  @Test
  public void noSelectorSelectsEverythingAndEqualsComparesTheText() throws Exception
  {
    assertTrue( MessageSelector.getSelector( null ).selects( message() ) );
    // A selector that is only whitespace behaves like none and selects everything.
    assertTrue( MessageSelector.getSelector( "  " ).selects( message() ) );
    MessageSelector selector = MessageSelector.getSelector( "a = 1" );
    assertFalse( selector.selects( message() ) );
    assertEquals( selector, MessageSelector.getSelector( "a = 1" ) );
    // equals accepts the String form and compares it exactly, so "a=1" without spaces doesn't
    // match.
    assertTrue( selector.equals( "a = 1" ) );
    assertFalse( selector.equals( "a=1" ) );
    assertTrue( MessageSelector.getSelector( null ).equals( null ) );
    // A null selector reports its text as the empty string.
    assertEquals( "", MessageSelector.getSelector( null ).getSelectorString() );
  }
}
