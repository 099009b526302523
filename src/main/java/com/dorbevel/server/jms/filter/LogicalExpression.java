/*
 * Combines the values its operands left from the same evaluation into TRUE, FALSE or null. The
 * operands must be Boolean or null, and QueryParser builds these nodes only over operands that
 * pass its condition check.
 */
package com.dorbevel.server.jms.filter;

import javax.jms.Message;

/**
 * AND, OR and NOT in SQL's three-valued logic, where null stands for unknown: FALSE AND unknown
 * is FALSE, TRUE OR unknown is TRUE, NOT unknown is unknown.
 */
final class LogicalExpression extends Expression implements IBooleanExpression
{
  private final int m_op;

  LogicalExpression( PToken op, Expression[] operands )
  {
    super( Integer.valueOf( op.m_token ), operands );
    m_op = op.m_token;
  }

  Object compute( Message msg ) throws QueryTypeException
  {
    // NOT has a single operand, so only m_operands[0] is read before it returns.
    Boolean a = toBoolean( m_operands[0].getValue() );
    if ( m_op == PToken.NOT )
      return not( a );
    Boolean b = toBoolean( m_operands[1].getValue() );
    // Any operator code other than NOT or AND is taken as OR.
    return ( m_op == PToken.AND ) ? and( a, b ) : or( a, b );
  }

  /**
   * Returns null for unknown, while a non-Boolean such as an Integer 5 raises QueryTypeException
   * instead of counting as unknown.
   */
  static Boolean toBoolean( Object value ) throws QueryTypeException
  {
    if ( value == null || value instanceof Boolean )
      return (Boolean) value;
    throw new QueryTypeException( "not a boolean: " + value );
  }

  static Boolean and( Boolean a, Boolean b )
  {
    // FALSE wins before the null check, so FALSE AND null gives FALSE while TRUE AND null gives
    // null.
    if ( Boolean.FALSE.equals( a ) || Boolean.FALSE.equals( b ) )
      return Boolean.FALSE;
    return ( a == null || b == null ) ? null : Boolean.TRUE;
  }

  static Boolean or( Boolean a, Boolean b )
  {
    // TRUE wins first, so TRUE OR null gives TRUE while FALSE OR null gives null.
    if ( Boolean.TRUE.equals( a ) || Boolean.TRUE.equals( b ) )
      return Boolean.TRUE;
    return ( a == null || b == null ) ? null : Boolean.FALSE;
  }

  static Boolean not( Boolean a )
  {
    return ( a == null ) ? null : Boolean.valueOf( !a.booleanValue() );
  }

  public String toString()
  {
    if ( m_op == PToken.NOT )
      return "(NOT " + m_operands[0] + ")";
    return "(" + m_operands[0] + ( ( m_op == PToken.AND ) ? " AND " : " OR " ) + m_operands[1] + ")";
  }
}
