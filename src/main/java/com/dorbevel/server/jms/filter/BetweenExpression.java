package com.dorbevel.server.jms.filter;

import javax.jms.Message;

/**
 * x [NOT] BETWEEN low AND high, which is (low <= x AND x <= high), negated for NOT, in
 * three-valued logic.
 */
final class BetweenExpression extends Expression implements IBooleanExpression
{
  private final boolean m_not;

  BetweenExpression( Expression x, Expression low, Expression high, boolean not )
  {
    super( Boolean.valueOf( not ), new Expression[] { x, low, high } );
    m_not = not;
  }

  Object compute( Message msg ) throws QueryTypeException
  {
    Object x = m_operands[0].getValue();
    Boolean in = LogicalExpression.and(
      ComparisonExpression.compare( PToken.GE, x, m_operands[1].getValue() ),
      ComparisonExpression.compare( PToken.LE, x, m_operands[2].getValue() ) );
    return m_not ? LogicalExpression.not( in ) : in;
  }

  public String toString()
  {
    return "(" + m_operands[0] + ( m_not ? " NOT" : "" ) + " BETWEEN " + m_operands[1] + " AND "
      + m_operands[2] + ")";
  }
}
