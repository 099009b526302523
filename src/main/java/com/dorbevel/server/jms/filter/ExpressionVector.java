/*
 * Keeps a shared list of Expression nodes in which equal sub-expressions from different boolean
 * expressions are held only once. addNewExpr walks an expression tree depth-first: for each
 * Expression node it returns an equal node already held and adds a reference to it, or stores the
 * new node. removeExpr walks a tree again and takes a node out of the list once its reference
 * count says it is no longer used. evaluate calls eval on each held expression against a message,
 * in list order.
 */
package com.dorbevel.server.jms.filter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.jms.Message;

/*
 * This class holds the expression for this SET. Expressions are indexed within
 * this class and only added if they don't exist.
 */

final class ExpressionVector
{
    /**
     * Holds each distinct Expression once; duplicates are found with Expression.equals, not
     * identity.
     */
    List exprs;

    ExpressionVector()
    {
        exprs = new ArrayList();
    }

    public String toString()
    {
        Iterator iter  = exprs.iterator();
        String   res   = "";

        while (iter.hasNext())
        {
            Expression ie = (Expression)iter.next();
            res = res + " " + ie.toString() + "<c=" + ie.getCount() + "> <i=" + ie.getid() + "> ";
        }
        return res;
    }

    /**
     * A QueryTypeException from one expression is swallowed so the rest are still evaluated; an
     * AssertException propagates and stops the loop.
     */
    void evaluate(Message formattedMessage) throws AssertException
    {
        for(Iterator liter = exprs.iterator(); liter.hasNext();)
        {
        try {
            Expression ie = (Expression)liter.next();
            ie.eval(formattedMessage);
          } catch(QueryTypeException qtEx) {
            // evaluation failed; skip this expression
          }
        }
    }

    IBooleanExpression addNewExpr(IBooleanExpression expr) throws GeneralException
    {
        // Returns what depthFirstApply yields after AddNewExprApp has visited the nodes, cast to
        // IBooleanExpression.
        return (IBooleanExpression)expr.depthFirstApply(new AddNewExprApp());
    }

    void removeExpr(IBooleanExpression expr) throws GeneralException
    {
        // Must be given nodes that addNewExpr returned, because RemoveExprApp matches held nodes
        // by identity and throws AssertException for any node it cannot find.
        expr.depthFirstApply(new RemoveExprApp());
    }

    class AddNewExprApp
    implements Apply
    {
        public Object apply(Object arg) throws AssertException
        {
            {
                if (arg instanceof Expression)
                {
                    Expression expr = (Expression)arg;
                    Expression e = null;

                    // e is reset to null after each mismatch, so after the loop it is non-null
                    // only when an equal node was found.
                    for(Iterator liter = exprs.iterator(); liter.hasNext();)
                    {
                        e = (Expression)liter.next();
                        if (e.equals(expr))
                        {
                            // The node already held gains a reference and is returned in place of
                            // the argument; the argument itself is not stored.
                            e.addRef();
                            expr = e;
                            break;
                        }
                        e = null;
                    }

                    if (e == null)
                    {
                        exprs.add(expr);
                    }
                    return expr;
                }
                else
                    throw new AssertException("Expecting Expression, received " + arg.getClass().getName() + " as " + arg,null);
            }
        }
    }

    class RemoveExprApp
    implements Apply
    {
        public Object apply(Object arg) throws AssertException
        {
            {
                if (arg instanceof Expression)
                {
                    Expression expr = (Expression)arg;
                    Expression e = null;

                    Iterator liter = ExpressionVector.this.exprs.iterator();
                    for(; liter.hasNext();)
                    {
                        e = (Expression)liter.next();
                        // Identity, not equals: only the exact shared instance is released.
                        if (e == expr)
                            break;
                        e = null;
                    }

                    if (e == null)
                        {
                        throw new AssertException("Did not find expression" + expr,null);
                        }
                    else
                    {
                        // When removeRef returns true the node is removed through the same
                        // iterator, which avoids a ConcurrentModificationException during
                        // iteration.
                        if (e.removeRef())
                        {
                            liter.remove();
                        }
                    }
                }
                else
                    throw new AssertException("Expecting Expression, received " + arg.getClass().getName() + " as " + arg,null);
            }
            // The visited node is returned unchanged.
            return arg;
        }
    }
}
