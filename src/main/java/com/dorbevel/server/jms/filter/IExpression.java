package com.dorbevel.server.jms.filter;

/**
 * A compiled expression node. Its value is the one the last evaluation left in it.
 */
interface IExpression
{
  /**
   * True when the last evaluation gave SQL NULL (a missing property or an unknown result).
   */
  boolean isNull() throws QueryTypeException;

  /**
   * Applies a to the operands first, puts each result in the operand's place, then returns
   * a.apply(this).
   */
  Object depthFirstApply( Apply a ) throws GeneralException;
}
