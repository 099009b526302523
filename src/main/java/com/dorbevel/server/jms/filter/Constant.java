package com.dorbevel.server.jms.filter;

import javax.jms.Message;

/**
 * A literal: its value is always the same.
 */
abstract class Constant extends Expression
{
  private final Object m_c;

  private final int m_type;

  Constant( Object c, int type )
  {
    super( c, new Expression[0] );
    m_c = c;
    m_type = type;
  }

  int getType()
  {
    return m_type;
  }

  Object compute( Message msg )
  {
    return m_c;
  }

  public String toString()
  {
    return ( m_c instanceof String ) ? quote( (String) m_c ) : String.valueOf( m_c );
  }

  /**
   * s as a string literal.
   */
  static String quote( String s )
  {
    return "'" + s.replace( "'", "''" ) + "'";
  }
}
