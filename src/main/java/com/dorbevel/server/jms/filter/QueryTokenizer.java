/*
 * Scans the text once with the cursor m_pos, skipping whitespace before each token, and lets the
 * previous token decide whether + or - may begin a number. Numbers are tried first, then
 * identifiers and keywords, then strings, then operators by longest match. The returned list ends
 * in exactly one EOF token at the text's length, which lets QueryParser peek without a bounds
 * check.
 */
package com.dorbevel.server.jms.filter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Splits a selector into PTokens, ending with an EOF token. Numbers are Java literals, read by
 * InexactParser and, failing that, ExactParser; a sign belongs to the number unless it follows an
 * operand, so "a-1" is a subtraction and "a > -1" compares with minus one. Strings are quoted with
 * ' and hold '' for a quote.
 */
final class QueryTokenizer
{
  /**
   * The codes of the keywords, in upper case, and of the operators.
   */
  private static final Map s_codes = new HashMap();

  static
  {
    // words and codes are parallel arrays: entry i of one maps to entry i of the other, so they
    // must stay aligned.
    String[] words = { "NOT", "AND", "OR", "TRUE", "FALSE", "NULL", "BETWEEN", "LIKE", "IN", "IS",
      "ESCAPE", "=", "<>", "<", "<=", ">", ">=", "+", "-", "*", "/", "(", ")", "," };
    int[] codes = { PToken.NOT, PToken.AND, PToken.OR, PToken.TRUE, PToken.FALSE, PToken.NULL,
      PToken.BETWEEN, PToken.LIKE, PToken.IN, PToken.IS, PToken.ESCAPE, PToken.EQ, PToken.NE,
      PToken.LT, PToken.LE, PToken.GT, PToken.GE, PToken.PLUS, PToken.MINUS, PToken.TIMES,
      PToken.DIVIDE, PToken.LPAREN, PToken.RPAREN, PToken.COMMA };
    for ( int i = 0; i < words.length; i++ )
      s_codes.put( words[i], Integer.valueOf( codes[i] ) );
  }

  private final String m_text;

  private final ExactParser m_exact = new ExactParser();

  private final InexactParser m_inexact = new InexactParser();

  private int m_pos;

  QueryTokenizer( String text )
  {
    m_text = text;
  }

  List tokenize() throws QuerySyntaxException
  {
    List tokens = new ArrayList();
    PToken last = null;
    while ( true )
    {
      while ( m_pos < m_text.length() && Character.isWhitespace( m_text.charAt( m_pos ) ) )
        m_pos++;
      if ( m_pos == m_text.length() )
      {
        tokens.add( new PToken( PToken.EOF, "end of selector", m_pos ) );
        return tokens;
      }
      // last starts as null, so a leading sign as in '-1 = a' is read as part of the number.
      last = next( last != null && last.isOperand() );
      tokens.add( last );
    }
  }

  private PToken next( boolean afterOperand ) throws QuerySyntaxException
  {
    int start = m_pos;
    char c = m_text.charAt( start );
    // In 'a-1' the '-' follows the IDENT a, so sign is false and it becomes MINUS; in 'a > -1' it
    // follows GT and starts the literal.
    boolean sign = ( c == '+' || c == '-' ) && !afterOperand;
    if ( sign || c == '.' || Query.isAsciiDigit( c, 10 ) != -1 )
    {
      PToken number = number();
      if ( number != null )
        return number;
      // A lone sign that starts no number falls through to the operator match, while a digit or
      // dot that starts none is an error.
      if ( !sign )
        throw new QuerySyntaxException( start, "not a number" );
    }
    if ( Character.isJavaIdentifierStart( c ) )
    {
      while ( m_pos < m_text.length() && Character.isJavaIdentifierPart( m_text.charAt( m_pos ) ) )
        m_pos++;
      String word = m_text.substring( start, m_pos );
      // Keywords are looked up in upper case, so 'and' and 'And' both give AND, while the token
      // and any identifier keep their original spelling.
      Integer keyword = (Integer) s_codes.get( word.toUpperCase() );
      if ( keyword != null )
        return new PToken( keyword.intValue(), word, start );
      return new PTokenIdent( word, start );
    }
    if ( c == '\'' )
      return string();
    // The longest operator that starts here.
    for ( m_pos = Math.min( start + 2, m_text.length() ); m_pos > start; m_pos-- )
    {
      // Two characters are tried before one, so '<=' and '<>' win over '<'; at the end of the text
      // only one character is tried.
      Integer code = (Integer) s_codes.get( m_text.substring( start, m_pos ) );
      if ( code != null )
        return new PToken( code.intValue(), m_text.substring( start, m_pos ), start );
    }
    throw new QuerySyntaxException( start, "unexpected character '" + c + "'" );
  }

  /**
   * Returns null, consuming nothing, when no number starts here.
   */
  private PToken number() throws QuerySyntaxException
  {
    int start = m_pos;
    int end;
    // The exact parser is tried only when the inexact one returns null, and m_pos moves only when
    // one of them returns a value.
    Object value = m_inexact.parse( m_text, start, m_text.length() );
    if ( value != null )
      end = m_inexact.getIndex();
    else
    {
      value = m_exact.parse( m_text, start, m_text.length() );
      end = m_exact.getIndex();
    }
    if ( value == null )
      return null;
    m_pos = end;
    String text = m_text.substring( start, end );
    // The boxed type the parser returns decides the token kind; any value that is no Integer, Long
    // or Float is taken as a Double.
    if ( value instanceof Integer )
      return new PTokenIntConst( ( (Integer) value ).intValue(), text, start );
    if ( value instanceof Long )
      return new PTokenLongConst( ( (Long) value ).longValue(), text, start );
    if ( value instanceof Float )
      return new PTokenFloatConst( ( (Float) value ).floatValue(), text, start );
    return new PTokenDoubleConst( ( (Double) value ).doubleValue(), text, start );
  }

  private PToken string() throws QuerySyntaxException
  {
    // start marks the opening quote, which goes into the token text but not into the value.
    int start = m_pos++;
    StringBuffer value = new StringBuffer();
    while ( m_pos < m_text.length() )
    {
      char c = m_text.charAt( m_pos++ );
      if ( c == '\'' )
      {
        // A quote followed by another quote is an escaped quote: the second is skipped and one
        // quote appended, so 'it''s' gives it's.
        if ( m_pos == m_text.length() || m_text.charAt( m_pos ) != '\'' )
          return new PTokenStringConst( value.toString(), m_text.substring( start, m_pos ), start );
        m_pos++;
      }
      value.append( c );
    }
    // Reached when the text ends before a closing quote that no second quote follows.
    throw new QuerySyntaxException( start, "unterminated string" );
  }
}
