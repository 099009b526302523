package com.dorbevel.server.jms.filter;

import javax.jms.Message;

/**
 * =, <>, <, <=, > and >=. Numbers compare after Java's numeric promotion; Strings and Booleans
 * compare only for = and <>. A null operand gives unknown (null), and values of unlike types, or
 * Strings or Booleans under another operator, give FALSE.
 */
final class ComparisonExpression extends Expression implements IBooleanExpression
{
  private final int m_op;

  private final String m_text;

  ComparisonExpression( PToken op, Expression a, Expression b )
  {
    super( Integer.valueOf( op.m_token ), new Expression[] { a, b } );
    m_op = op.m_token;
    m_text = op.m_text;
  }

  Object compute( Message msg ) throws QueryTypeException
  {
    return compare( m_op, m_operands[0].getValue(), m_operands[1].getValue() );
  }

  static Boolean compare( int op, Object a, Object b )
  {
    if ( a == null || b == null )
      return null;
    int typeA = ArithmeticExpression.numericType( a );
    int typeB = ArithmeticExpression.numericType( b );
    if ( typeA == 0 || typeB == 0 )
    {
      boolean alike = ( a instanceof String && b instanceof String )
        || ( a instanceof Boolean && b instanceof Boolean );
      if ( !alike || ( op != PToken.EQ && op != PToken.NE ) )
        return Boolean.FALSE;
      return Boolean.valueOf( a.equals( b ) == ( op == PToken.EQ ) );
    }
    int type = Math.max( typeA, typeB );
    Number x = (Number) a;
    Number y = (Number) b;
    if ( type == FormatField.FLOAT )
      return test( op, x.floatValue(), y.floatValue() );
    if ( type == FormatField.DOUBLE )
      return test( op, x.doubleValue(), y.doubleValue() );
    // Longs are compared as such, since a double cannot hold all of them; test sees their order.
    long i = x.longValue();
    long j = y.longValue();
    return test( op, i < j ? -1.0 : i > j ? 1.0 : 0.0, 0.0 );
  }

  /**
   * Java's comparison of doubles, where every comparison with NaN but <> is false.
   */
  private static Boolean test( int op, double x, double y )
  {
    switch ( op )
    {
      case PToken.EQ:
        return Boolean.valueOf( x == y );
      case PToken.NE:
        return Boolean.valueOf( x != y );
      case PToken.LT:
        return Boolean.valueOf( x < y );
      case PToken.LE:
        return Boolean.valueOf( x <= y );
      case PToken.GT:
        return Boolean.valueOf( x > y );
      default:
        return Boolean.valueOf( x >= y );
    }
  }

  public String toString()
  {
    return "(" + m_operands[0] + " " + m_text + " " + m_operands[1] + ")";
  }
}
