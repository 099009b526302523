package com.dorbevel.server.jms.filter;

/**
 * An expression that can stand as a condition: a query's root and the operands of AND, OR and
 * NOT.
 */
interface IBooleanExpression extends IExpression
{
  /**
   * The value of the last evaluation. Throws when it failed or did not give a Boolean, so the
   * caller checks isNull first.
   */
  boolean getBooleanVal() throws QueryTypeException;
}
