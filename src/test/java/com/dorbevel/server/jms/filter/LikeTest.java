/*
 * Checks how a selector's LIKE clause matches a String property. Each case builds a message
 * through Messages.message and evaluates the selector with Messages.selects, so the results come
 * from the real MessageSelector parser and evaluator. The cases cover the wildcards, the escape
 * character and NOT LIKE, and how a missing property or a non-String value behaves.
 */
package com.dorbevel.server.jms.filter;

import static com.dorbevel.server.jms.filter.Messages.message;
import static com.dorbevel.server.jms.filter.Messages.selects;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.jms.Message;

import org.junit.Test;

public class LikeTest
{
  private static boolean like( String value, String pattern ) throws Exception
  {
    // The pattern is spliced in as written, so callers pass the SQL string literal with its quotes
    // and any ESCAPE clause, for example "'l_se'".
    return selects( "s LIKE " + pattern, message( "s", value ) );
  }

  @Test
  public void underscoreMatchesOneCharacterAndPercentAnySequenceOverTheWholeValue() throws Exception
  {
    assertTrue( like( "12%3", "'12%3'" ) );
    assertTrue( like( "123", "'12%3'" ) );
    assertTrue( like( "1234 3", "'12%3'" ) );
    assertTrue( like( "13", "'1%3'" ) );
    // The pattern must cover the whole value: "1234" has "12" and a "3" but ends in "4", so it
    // fails.
    assertFalse( like( "1234", "'12%3'" ) );
    assertTrue( like( "lose", "'l_se'" ) );
    assertFalse( like( "loose", "'l_se'" ) );
    // The _ wildcard also matches a line break.
    assertTrue( like( "line\nbreak", "'line_break'" ) );
    // Matching is case sensitive: "L" does not match "l".
    assertFalse( like( "Lose", "'l_se'" ) );
  }

  @Test
  public void regularExpressionCharactersInThePatternStandForThemselves() throws Exception
  {
    assertTrue( like( "a.b*c(d)", "'a.b*c(d)'" ) );
    assertFalse( like( "axb", "'a.b'" ) );
    // Two quotes inside the selector literal stand for one quote, so the pattern is it's.
    assertTrue( like( "it's", "'it''s'" ) );
  }

  @Test
  public void theEscapeCharacterMakesTheNextCharacterLiteral() throws Exception
  {
    // The Java text '\\' is the one-character escape '\', so \_ is a literal underscore followed
    // by any sequence.
    assertTrue( like( "_foo", "'\\_%' ESCAPE '\\'" ) );
    assertFalse( like( "bar", "'\\_%' ESCAPE '\\'" ) );
    assertTrue( like( "100%", "'100!%' ESCAPE '!'" ) );
    assertFalse( like( "1000", "'100!%' ESCAPE '!'" ) );
    // A doubled escape character stands for one literal escape character.
    assertTrue( like( "a!b", "'a!!b' ESCAPE '!'" ) );
    // Without ESCAPE the backslash is an ordinary character.
    assertTrue( like( "\\x", "'\\_'" ) );
  }

  @Test
  public void notLikeNegatesButANullValueIsUnknownEitherWay() throws Exception
  {
    Message none = message();
    assertTrue( selects( "s NOT LIKE 'a%'", message( "s", "ba" ) ) );
    assertFalse( selects( "s NOT LIKE 'a%'", message( "s", "ab" ) ) );
    // With no property s, LIKE is unknown and NOT LIKE is unknown too, so neither selects.
    assertFalse( selects( "s LIKE 'a%'", none ) );
    assertFalse( selects( "s NOT LIKE 'a%'", none ) );
    // A value that is no String matches no pattern.
    assertFalse( selects( "s LIKE '1%'", message( "s", Integer.valueOf( 12 ) ) ) );
    // A non-String value differs from a missing one: LIKE is FALSE here, so NOT LIKE selects.
    assertTrue( selects( "s NOT LIKE '1%'", message( "s", Integer.valueOf( 12 ) ) ) );
  }
}
