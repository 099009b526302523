/*
 * Checks how message selectors evaluate arithmetic, numeric literals and comparisons between typed
 * properties. The Messages helpers build a message from name/value pairs and tell whether a
 * selector selects it. Every test evaluates against the one message in msg.
 */
package com.dorbevel.server.jms.filter;

import static com.dorbevel.server.jms.filter.Messages.message;
import static com.dorbevel.server.jms.filter.Messages.selects;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.jms.Message;

import org.junit.Test;

public class ArithmeticAndTypesTest
{
  /**
   * One property for each Java type: int 7, long 5,000,000,000, float and double 1.1, byte 3,
   * short 300, the String "7" and Boolean TRUE.
   */
  private final Message msg = message( "i", Integer.valueOf( 7 ), "l", Long.valueOf( 5000000000L ),
    "f", Float.valueOf( 1.1f ), "d", Double.valueOf( 1.1 ), "b", Byte.valueOf( (byte) 3 ),
    "sh", Short.valueOf( (short) 300 ), "s", "7", "yes", Boolean.TRUE );

  private boolean select( String selector ) throws Exception
  {
    return selects( selector, msg );
  }

  @Test
  public void arithmeticFollowsPrecedenceSignsAndJavaPromotion() throws Exception
  {
    assertTrue( select( "2 + 3 * 4 = 14" ) );
    assertTrue( select( "(2 + 3) * 4 = 20" ) );
    assertTrue( select( "i - 2 - 1 = 4" ) );
    assertTrue( select( "i-1 = 6" ) );
    assertTrue( select( "-i = -7 AND - i * -1 = 7 AND +i = 7" ) );
    // Integer division truncates; a floating operand makes it exact.
    assertTrue( select( "i / 2 = 3" ) );
    assertTrue( select( "i / 2.0 = 3.5" ) );
    // l is beyond int range, so the product is computed as a long, 10,000,000,000, which equals
    // the L literal.
    assertTrue( select( "l * 2 = 10000000000L" ) );
    // Byte 3 times short 300 is promoted to int as in Java, giving 900.
    assertTrue( select( "b * sh = 900" ) );
    // int arithmetic wraps as in Java.
    assertTrue( select( "2147483647 + 1 = -2147483648" ) );
  }

  @Test
  public void literalsAreJavaLiterals() throws Exception
  {
    // Hex, octal, long, double and exponent literals all denote seven and compare equal to i after
    // promotion.
    assertTrue( select( "i = 0x7 AND i = 07 AND i = 7L AND i = 7.0 AND i = 7e0 AND i = .7E1" ) );
    assertTrue( select( "i > -0 AND i <> 00 AND 0x0 = 0" ) );
    assertTrue( select( "f = 1.1f AND d = 1.1 AND d = 1.1d" ) );
  }

  @Test
  public void aSignedOctalOrHexLiteralKeepsItsBase() throws Exception
  {
    // A leading sign doesn't make the digits decimal: -017 is octal 15 negated, and -7*2-1 is also
    // -15.
    assertTrue( select( "-017 = -15 AND -0x1F = -31 AND +017 = 15 AND -i * 2 - 1 = -017" ) );
  }

  @Test
  public void floatAndDoubleCompareAfterPromotionAsInJava() throws Exception
  {
    // (double) 1.1f is not 1.1, but 1.1 rounded to float is.
    assertFalse( select( "f = d" ) );
    assertFalse( select( "f = 1.1" ) );
    // 1.1f widened to double is about 1.100000024, which is greater than the double 1.1.
    assertTrue( select( "f > d" ) );
    // 16777217 needs 25 bits, but a float keeps 24, so promoting the int to float rounds it to
    // 16777216.
    assertTrue( select( "16777217 = 16777216.0f" ) );
  }

  @Test
  public void valuesOfUnlikeTypesCompareAsFalseAndStringsAndBooleansOnlyForEquality() throws Exception
  {
    // The String "7" is not the number 7: no conversion as in the property getters.
    assertFalse( select( "s = 7" ) );
    assertTrue( select( "NOT s = 7" ) );
    // Ordering a string against a number is simply false, not an error.
    assertFalse( select( "s > 6" ) );
    assertTrue( select( "s = '7' AND s <> '8'" ) );
    assertTrue( select( "yes = TRUE AND yes <> FALSE" ) );
    assertFalse( select( "yes = 'TRUE'" ) );
    // Only = and <> apply to booleans and strings, so > on them never selects.
    assertFalse( select( "yes > yes OR s > s" ) );
  }

  @Test
  public void arithmeticOnANonNumberOrDivisionByZeroFailsTheWholeSelector() throws Exception
  {
    assertFalse( select( "s + 1 = 8" ) );
    // A type error in arithmetic fails the whole selector, so neither NOT nor OR TRUE can make it
    // select.
    assertFalse( select( "NOT s + 1 = 8" ) );
    assertFalse( select( "i / 0 = 1 OR TRUE" ) );
    // Floating division by zero yields Infinity, as in Java, and Infinity is greater than 1000.
    assertTrue( select( "i / 0.0 > 1000" ) );
    // Arithmetic with a missing property is unknown.
    assertFalse( select( "missing + 1 = 1" ) );
    assertFalse( select( "NOT missing + 1 = 1" ) );
  }
}
