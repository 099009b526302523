package com.dorbevel.util;

/**
 * Text replacement, and the match counts used to pick the bean whose name is closest to a
 * reference name.
 */
public class StringUtils
{
  /**
   * Every occurrence of the character replaced by the text.
   */
  public static String replace( String s, char c, String with )
  {
    return replace( s, String.valueOf( c ), with );
  }

  /**
   * Every occurrence of what replaced by with, scanning left to right.
   */
  public static String replace( String s, String what, String with )
  {
    return s.replace( what, with );
  }

  /**
   * The number of characters both strings end with: ("ejb/Account", "MyAccount") gives 7.
   */
  public static int getMatchedEndLength( String a, String b )
  {
    int n = 0;
    while ( n < a.length() && n < b.length()
            && a.charAt( a.length() - 1 - n ) == b.charAt( b.length() - 1 - n ) )
      n++;
    return n;
  }

  /**
   * How many characters of a are found in b in the same order, each match searched for after the
   * previous one: ("Acct", "ejb/Account") gives 4.
   */
  public static int getMatchesIn( String a, String b )
  {
    int count = 0, from = 0;
    for ( int i = 0; i < a.length() && from < b.length(); i++ )
    {
      int at = b.indexOf( a.charAt( i ), from );
      if ( at >= 0 )
      {
        count++;
        from = at + 1;
      }
    }
    return count;
  }

  /**
   * As getMatchesIn, but both strings are walked from their ends towards their starts.
   */
  public static int getMatchesInBackwards( String a, String b )
  {
    return getMatchesIn( new StringBuilder( a ).reverse().toString(),
                         new StringBuilder( b ).reverse().toString() );
  }
}
