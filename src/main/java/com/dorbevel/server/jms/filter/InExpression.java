package com.dorbevel.server.jms.filter;

import java.util.Arrays;
import java.util.List;

import javax.jms.Message;

/**
 * identifier [NOT] IN ( 'a', 'b', ... ): unknown when the identifier is null, otherwise whether
 * its value equals one of the strings, negated for NOT. A value that is no String equals none.
 */
final class InExpression extends Expression implements IBooleanExpression
{
  private final List m_values;

  private final boolean m_not;

  InExpression( Expression x, List values, boolean not )
  {
    super( Arrays.asList( new Object[] { Boolean.valueOf( not ), values } ), new Expression[] { x } );
    m_values = values;
    m_not = not;
  }

  Object compute( Message msg ) throws QueryTypeException
  {
    Object x = m_operands[0].getValue();
    if ( x == null )
      return null;
    return Boolean.valueOf( m_values.contains( x ) != m_not );
  }

  public String toString()
  {
    StringBuffer res = new StringBuffer( "(" + m_operands[0] + ( m_not ? " NOT" : "" ) + " IN (" );
    for ( int i = 0; i < m_values.size(); i++ )
      res.append( ( i == 0 ) ? "" : ", " ).append( Constant.quote( (String) m_values.get( i ) ) );
    return res.append( "))" ).toString();
  }
}
