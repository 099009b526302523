package com.dorbevel.server.jms.filter;

import javax.jms.Message;

/**
 * +, -, * and / on two operands, and the signs on one, with Java's numeric promotion: Byte and
 * Short count as int, and the result is a double if an operand is one, else a float, else a long,
 * else an int. A null operand gives null; a value that is no number, or an integer division by
 * zero, fails the expression.
 */
final class ArithmeticExpression extends Expression
{
  private final int m_op;

  private final String m_text;

  ArithmeticExpression( PToken op, Expression[] operands )
  {
    super( Integer.valueOf( op.m_token ), operands );
    m_op = op.m_token;
    m_text = op.m_text;
  }

  /**
   * The FormatField code of a number's promoted type, or 0 for a value that is no number.
   */
  static int numericType( Object value )
  {
    if ( value instanceof Integer || value instanceof Short || value instanceof Byte )
      return FormatField.INTEGER;
    if ( value instanceof Long )
      return FormatField.LONG;
    if ( value instanceof Float )
      return FormatField.FLOAT;
    if ( value instanceof Double )
      return FormatField.DOUBLE;
    return 0;
  }

  /**
   * The promoted static type, which the type codes' order gives as their maximum.
   */
  int getType()
  {
    int type = 0;
    for ( int i = 0; i < m_operands.length; i++ )
    {
      if ( m_operands[i].getType() == FormatField.DYNAMIC )
        return FormatField.DYNAMIC;
      type = Math.max( type, m_operands[i].getType() );
    }
    return type;
  }

  Object compute( Message msg ) throws QueryTypeException
  {
    if ( m_operands.length == 1 )
      return sign( m_operands[0].getValue() );
    Object a = m_operands[0].getValue();
    Object b = m_operands[1].getValue();
    if ( a == null || b == null )
      return null;
    int type = Math.max( number( a ), number( b ) );
    Number x = (Number) a;
    Number y = (Number) b;
    if ( type == FormatField.FLOAT )
      // A float result computed in double and rounded equals the one computed in float.
      return Float.valueOf( (float) apply( x.floatValue(), y.floatValue() ) );
    if ( type == FormatField.DOUBLE )
      return Double.valueOf( apply( x.doubleValue(), y.doubleValue() ) );
    long i = x.longValue();
    long j = y.longValue();
    if ( m_op == PToken.DIVIDE && j == 0 )
      throw new QueryTypeException( "division by zero in " + this );
    // An int result wraps as Java's int arithmetic does when the long result is cut to int.
    long r = ( m_op == PToken.PLUS ) ? i + j : ( m_op == PToken.MINUS ) ? i - j
      : ( m_op == PToken.TIMES ) ? i * j : i / j;
    return ( type == FormatField.INTEGER ) ? (Object) Integer.valueOf( (int) r ) : Long.valueOf( r );
  }

  private Object sign( Object a ) throws QueryTypeException
  {
    if ( a == null )
      return null;
    int type = number( a );
    Number x = (Number) a;
    if ( m_op == PToken.PLUS )
      return a;
    if ( type == FormatField.INTEGER )
      return Integer.valueOf( -x.intValue() );
    if ( type == FormatField.LONG )
      return Long.valueOf( -x.longValue() );
    if ( type == FormatField.FLOAT )
      return Float.valueOf( -x.floatValue() );
    return Double.valueOf( -x.doubleValue() );
  }

  private double apply( double x, double y )
  {
    return ( m_op == PToken.PLUS ) ? x + y : ( m_op == PToken.MINUS ) ? x - y
      : ( m_op == PToken.TIMES ) ? x * y : x / y;
  }

  private int number( Object value ) throws QueryTypeException
  {
    int type = numericType( value );
    if ( type == 0 )
      throw new QueryTypeException( "not a number in " + this + ": " + value );
    return type;
  }

  public String toString()
  {
    if ( m_operands.length == 1 )
      return "(" + m_text + m_operands[0] + ")";
    return "(" + m_operands[0] + " " + m_text + " " + m_operands[1] + ")";
  }
}
