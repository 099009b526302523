package com.dorbevel.server.jms.filter;

/**
 * A leaf of a parsed selector, turned into its expression node by convert.
 */
abstract class PNode
{
  abstract IExpression convert( Query q ) throws QuerySemanticException;
}
