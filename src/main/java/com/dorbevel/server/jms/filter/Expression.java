package com.dorbevel.server.jms.filter;

import java.util.Arrays;

import javax.jms.Message;

/**
 * A node of a compiled query. ExpressionVector keeps one instance of each distinct node, shared
 * by all trees that contain an equal one and counted by references, and evaluates them in the
 * order they joined, which puts every operand before the nodes that use it. eval therefore
 * computes a node from the values its operands already hold, and keeps the result for the nodes
 * above and for QueryMap to read.
 */
abstract class Expression implements IExpression
{
  private static int s_lastId;

  private final int m_id;

  private int m_count = 1;

  /**
   * The operands; depthFirstApply puts their shared instances in their places.
   */
  final Expression[] m_operands;

  /**
   * What tells two nodes of one class with equal operands apart: a value, a name or an operator.
   */
  private final Object m_detail;

  private Object m_value;

  private QueryTypeException m_failure;

  Expression( Object detail, Expression[] operands )
  {
    m_id = nextId();
    m_detail = detail;
    m_operands = operands;
  }

  private static synchronized int nextId()
  {
    return ++s_lastId;
  }

  /**
   * The static type, as a FormatField type code: a condition's unless a subclass says otherwise.
   */
  int getType()
  {
    return FormatField.BOOLEAN;
  }

  /**
   * The value for msg from the operands' values: null for SQL NULL, else a Boolean, String or
   * Number.
   */
  abstract Object compute( Message msg ) throws QueryTypeException;

  /**
   * Computes and keeps the value. A failure is kept too, and thrown again to whoever reads the
   * value.
   */
  void eval( Message msg ) throws QueryTypeException
  {
    m_value = null;
    m_failure = null;
    try
    {
      m_value = compute( msg );
    }
    catch ( QueryTypeException ex )
    {
      m_failure = ex;
      throw ex;
    }
  }

  Object getValue() throws QueryTypeException
  {
    if ( m_failure != null )
      throw m_failure;
    return m_value;
  }

  public boolean isNull() throws QueryTypeException
  {
    return getValue() == null;
  }

  public boolean getBooleanVal() throws QueryTypeException
  {
    Object value = getValue();
    if ( !( value instanceof Boolean ) )
      throw new QueryTypeException( this + " is not a boolean: " + value );
    return ( (Boolean) value ).booleanValue();
  }

  public Object depthFirstApply( Apply a ) throws GeneralException
  {
    for ( int i = 0; i < m_operands.length; i++ )
      m_operands[i] = (Expression) m_operands[i].depthFirstApply( a );
    return a.apply( this );
  }

  int getid()
  {
    return m_id;
  }

  int getCount()
  {
    return m_count;
  }

  void addRef()
  {
    m_count++;
  }

  /**
   * Returns true when the last reference is gone.
   */
  boolean removeRef()
  {
    return --m_count == 0;
  }

  public boolean equals( Object obj )
  {
    if ( obj == null || obj.getClass() != getClass() )
      return false;
    Expression other = (Expression) obj;
    return m_detail.equals( other.m_detail ) && Arrays.equals( m_operands, other.m_operands );
  }

  public int hashCode()
  {
    return getClass().getName().hashCode() * 31 + m_detail.hashCode() * 17
      + Arrays.hashCode( m_operands );
  }
}
