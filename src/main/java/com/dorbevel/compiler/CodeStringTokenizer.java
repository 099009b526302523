package com.dorbevel.compiler;

/**
 * Splits Java source text into words, or into the declarations of a class body.
 */
public class CodeStringTokenizer
{
  private String code;
  private int pos;

  public CodeStringTokenizer( String code )
  {
    this.code = code;
  }

  /**
   * The next word: a qualified name such as "java.util.Vector" or a keyword. Blanks, commas and
   * other punctuation between words are skipped. Null at the end.
   */
  public String readSingleWord()
  {
    while ( pos < code.length() && !isWordChar( code.charAt( pos ) ) )
    {
      pos++;
    }
    if ( pos >= code.length() )
    {
      return null;
    }
    int start = pos;
    while ( pos < code.length() && isWordChar( code.charAt( pos ) ) )
    {
      pos++;
    }
    return code.substring( start, pos );
  }

  /**
   * The next declaration of a class body, trimmed: a field up to its ';', or a method up to the
   * '}' closing its body (with a ';' that follows it, as after an array initializer). Braces,
   * ';' and quotes inside string and character literals do not count. Null at the end.
   */
  public String readComplicatedLine()
  {
    while ( pos < code.length() && Character.isWhitespace( code.charAt( pos ) ) )
    {
      pos++;
    }
    if ( pos >= code.length() )
    {
      return null;
    }
    int start = pos;
    int depth = 0;
    while ( pos < code.length() )
    {
      char c = code.charAt( pos++ );
      if ( c == '"' || c == '\'' )
      {
        while ( pos < code.length() && code.charAt( pos ) != c )
        {
          if ( code.charAt( pos ) == '\\' )
          {
            pos++;
          }
          pos++;
        }
        pos++;
      }
      else if ( c == '{' )
      {
        depth++;
      }
      else if ( c == ';' && depth == 0 )
      {
        break;
      }
      else if ( c == '}' && --depth == 0 )
      {
        int next = pos;
        while ( next < code.length() && Character.isWhitespace( code.charAt( next ) ) )
        {
          next++;
        }
        if ( next < code.length() && code.charAt( next ) == ';' )
        {
          pos = next + 1;
        }
        break;
      }
    }
    return code.substring( start, Math.min( pos, code.length() ) ).trim();
  }

  private static boolean isWordChar( char c )
  {
    return Character.isJavaIdentifierPart( c ) || c == '.';
  }
}
