package com.dorbevel.util;

import java.util.HashMap;

/**
 * A map from '/'-separated paths to values where get(path) finds the value of the longest key
 * that is the path itself or one of its parent paths: with keys "/a" and "/a/b/c", "/a/b/c/d"
 * gives the value of "/a/b/c", "/a/x" that of "/a", and "/b" nothing unless a root key ("/" or
 * "") is set. A key may be written with or without a trailing '/'.
 */
public class PathTreeMap
  extends HashMap
{
  /**
   * The value of the longest key covering the path, or null.
   */
  public Object get( Object path )
  {
    String key = getRootPath( (String) path );
    return key == null ? null : super.get( key );
  }

  /**
   * The longest key covering the path, or null when none does.
   */
  public String getRootPath( String path )
  {
    String candidate = path;
    while ( true )
    {
      if ( containsKey( candidate ) )
        return candidate;
      if ( !candidate.endsWith( "/" ) && containsKey( candidate + "/" ) )
        return candidate + "/";
      if ( candidate.length() == 0 )
        return containsKey( "/" ) ? "/" : null;
      if ( candidate.endsWith( "/" ) )
        candidate = candidate.substring( 0, candidate.length() - 1 );
      else
        candidate = candidate.substring( 0, candidate.lastIndexOf( '/' ) + 1 );
    }
  }
}
