package com.dorbevel.server.jms.filter;

/**
 * A function applied to each node of an expression tree by IExpression.depthFirstApply. The
 * result takes the place of the node in its parent.
 */
interface Apply
{
  Object apply( Object arg ) throws GeneralException;
}
