/*
 * Checks that one Query holding several named selectors reports, for each message, every name
 * whose selector selects it. Some selectors share subexpressions, and one selector text appears
 * under two names. The same Vector collects the result of each eval in turn. Each assertion
 * compares it as a set, so order does not matter.
 */
package com.dorbevel.server.jms.filter;

import static com.dorbevel.server.jms.filter.Messages.message;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Vector;

import org.junit.Test;

/**
 * Several selectors in one Query share their common expressions.
 */
public class QueryStoreTest
{
  @Test
  public void sharedExpressionsServeEverySelectorThatContainsThem() throws Exception
  {
    Query query = new Query();
    query.addQuery( "a * 2 > 2 AND b = 'x'", "first" );
    query.addQuery( "a * 2 > 2 OR b = 'y'", "second" );
    query.addQuery( "b = 'y'", "third" );
    // The same selector text under a second name must be reported as well.
    query.addQuery( "a * 2 > 2 AND b = 'x'", "fourth" );
    // Every eval gets this one Vector, and each assertion expects only that call's names, so eval
    // must leave no names from an earlier call.
    Vector selected = new Vector();

    // a=2 gives 4 > 2, TRUE, and b='x' is TRUE: first and fourth select, second selects through
    // its OR, and third fails.
    query.eval( message( "a", Integer.valueOf( 2 ), "b", "x" ), selected );
    assertEquals( set( new String[] { "first", "second", "fourth" } ), new HashSet( selected ) );
    // a=0 gives 0 > 2, FALSE, and b='y' is TRUE: only second, through its OR, and third select.
    query.eval( message( "a", Integer.valueOf( 0 ), "b", "y" ), selected );
    assertEquals( set( new String[] { "second", "third" } ), new HashSet( selected ) );
    // a * 2 fails for a String: the selectors that contain it fail, the others still select.
    query.eval( message( "a", "text", "b", "y" ), selected );
    assertEquals( set( new String[] { "third" } ), new HashSet( selected ) );
  }

  private static HashSet set( String[] objects )
  {
    return new HashSet( Arrays.asList( objects ) );
  }
}
