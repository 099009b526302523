package com.dorbevel.server.http;

import com.dorbevel.util.CharString;

/**
 * The compilation of a JSP page into the source of a servlet; so far the encoding of page text
 * into that source.
 */
public class JSPPageCompilation
{
  /**
   * The text as it may stand between the quotes of a Java string literal: backslashes, quotes and
   * control characters escaped (the latter in three-digit octal, as a unicode escape of a line
   * break would end the literal), characters beyond ASCII as unicode escapes.
   */
  public static CharString javaSourceEncode( CharString text )
  {
    StringBuilder encoded = new StringBuilder( text.length + 16 );
    for ( int i = text.offset; i < text.offset + text.length; i++ )
    {
      char c = text.data[i];
      switch ( c )
      {
        case '\\':
          encoded.append( "\\\\" );
          break;
        case '"':
          encoded.append( "\\\"" );
          break;
        case '\n':
          encoded.append( "\\n" );
          break;
        case '\r':
          encoded.append( "\\r" );
          break;
        case '\t':
          encoded.append( "\\t" );
          break;
        default:
          if ( c < ' ' )
            encoded.append( String.format( "\\%03o", Integer.valueOf( c ) ) );
          else if ( c > '~' )
            encoded.append( String.format( "\\u%04x", Integer.valueOf( c ) ) );
          else
            encoded.append( c );
      }
    }
    return new CharString( encoded.toString() );
  }
}
