/*
 * Checks PathTreeMap's lookup: a path takes the value of the longest stored key that covers it,
 * matched on whole path segments.
 */
package com.dorbevel.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PathTreeMapTest
{
  @Test
  public void aPathGetsTheValueOfItsLongestCoveringKeyAndNeverOfASiblingWithTheSamePrefix()
  {
    PathTreeMap map = new PathTreeMap();
    map.put( "/a", "a" );
    map.put( "/a/b/c/", "abc" );

    assertEquals( "abc", map.get( "/a/b/c/d" ) );
    assertEquals( "/a/b/c/", map.getRootPath( "/a/b/c/d" ) );
    assertEquals( "a", map.get( "/a/b" ) );
    // "/a" is a string prefix of "/ab" but does not cover it as a path, so nothing matches until
    // "/" is stored.
    assertNull( map.get( "/ab" ) );

    map.put( "/", "root" );
    assertEquals( "root", map.get( "/ab" ) );
  }
}
