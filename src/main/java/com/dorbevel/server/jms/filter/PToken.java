package com.dorbevel.server.jms.filter;

/**
 * A token of a selector: its code, its text and where it starts. Keywords are matched without
 * regard to case.
 */
class PToken
{
  static final int EOF = 0;
  static final int NOT = 1;
  static final int AND = 2;
  static final int OR = 3;
  static final int TRUE = 4;
  static final int FALSE = 5;
  static final int NULL = 6;
  static final int BETWEEN = 7;
  static final int LIKE = 8;
  static final int IN = 9;
  static final int IS = 10;
  static final int ESCAPE = 11;
  static final int EQ = 20;
  static final int NE = 21;
  static final int LT = 22;
  static final int LE = 23;
  static final int GT = 24;
  static final int GE = 25;
  static final int PLUS = 30;
  static final int MINUS = 31;
  static final int TIMES = 32;
  static final int DIVIDE = 33;
  static final int LPAREN = 40;
  static final int RPAREN = 41;
  static final int COMMA = 42;
  static final int IDENT = 50;
  static final int INT_CONST = 51;
  static final int LONG_CONST = 52;
  static final int FLOAT_CONST = 53;
  static final int DOUBLE_CONST = 54;
  static final int STRING_CONST = 55;

  final int m_token;

  final String m_text;

  final int m_pos;

  PToken( int token, String text, int pos )
  {
    m_token = token;
    m_text = text;
    m_pos = pos;
  }

  /**
   * True for a token after which a sign is an operator, not the start of a number.
   */
  boolean isOperand()
  {
    return m_token == IDENT || m_token == TRUE || m_token == FALSE || m_token == RPAREN
      || ( m_token >= INT_CONST && m_token <= STRING_CONST );
  }

  public String toString()
  {
    return m_text;
  }
}
