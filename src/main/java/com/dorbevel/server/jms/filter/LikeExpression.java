package com.dorbevel.server.jms.filter;

import java.util.Arrays;
import java.util.regex.Pattern;

import javax.jms.Message;

/**
 * identifier [NOT] LIKE 'pattern' [ESCAPE 'c']: in the pattern _ stands for any one character and
 * % for any sequence, and the escape character makes the character after it stand for itself.
 * Unknown when the identifier is null; a value that is no String matches nothing.
 */
final class LikeExpression extends Expression implements IBooleanExpression
{
  private final String m_pattern;

  private final String m_escape;

  private final boolean m_not;

  private final Pattern m_regex;

  /**
   * escape is null without an ESCAPE clause.
   */
  LikeExpression( Expression x, String pattern, String escape, boolean not )
    throws QuerySemanticException
  {
    super( Arrays.asList( new Object[] { Boolean.valueOf( not ), pattern, String.valueOf( escape ) } ),
           new Expression[] { x } );
    m_pattern = pattern;
    m_escape = escape;
    m_not = not;
    if ( escape != null && escape.length() != 1 )
      throw Query.semanticError( "the escape of LIKE must be one character: '" + escape + "'" );
    StringBuffer regex = new StringBuffer();
    for ( int i = 0; i < pattern.length(); i++ )
    {
      char c = pattern.charAt( i );
      if ( escape != null && c == escape.charAt( 0 ) )
      {
        if ( ++i == pattern.length() )
          throw Query.semanticError( "LIKE pattern '" + pattern + "' ends with its escape" );
        regex.append( Pattern.quote( pattern.substring( i, i + 1 ) ) );
      }
      else if ( c == '%' )
        regex.append( ".*" );
      else if ( c == '_' )
        regex.append( '.' );
      else
        regex.append( Pattern.quote( String.valueOf( c ) ) );
    }
    m_regex = Pattern.compile( regex.toString(), Pattern.DOTALL );
  }

  Object compute( Message msg ) throws QueryTypeException
  {
    Object x = m_operands[0].getValue();
    if ( x == null )
      return null;
    boolean match = ( x instanceof String ) && m_regex.matcher( (String) x ).matches();
    return Boolean.valueOf( match != m_not );
  }

  public String toString()
  {
    return "(" + m_operands[0] + ( m_not ? " NOT" : "" ) + " LIKE " + Constant.quote( m_pattern )
      + ( ( m_escape == null ) ? "" : " ESCAPE " + Constant.quote( m_escape ) ) + ")";
  }
}
