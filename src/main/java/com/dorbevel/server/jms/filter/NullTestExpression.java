/*
 * Tests whether its identifier's last value is null, so a missing property gives TRUE for IS NULL
 * and FALSE for IS NOT NULL.
 */
package com.dorbevel.server.jms.filter;

import javax.jms.Message;

/**
 * identifier IS [NOT] NULL: never unknown.
 */
final class NullTestExpression extends Expression implements IBooleanExpression
{
  private final boolean m_not;

  NullTestExpression( Expression x, boolean not )
  {
    super( Boolean.valueOf( not ), new Expression[] { x } );
    m_not = not;
  }

  Object compute( Message msg ) throws QueryTypeException
  {
    return Boolean.valueOf( ( m_operands[0].getValue() == null ) != m_not );
  }

  public String toString()
  {
    return "(" + m_operands[0] + ( m_not ? " IS NOT NULL)" : " IS NULL)" );
  }
}
