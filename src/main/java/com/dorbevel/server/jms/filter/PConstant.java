/*
 * A parse-tree leaf that wraps a literal token. convert maps the token's numeric kind to the
 * matching typed constant expression, casting the token to its literal subclass to read the value.
 * Any kind not listed raises a semantic error.
 */
package com.dorbevel.server.jms.filter;

class PConstant extends PNode
{
    PToken m_const;

    PConstant(PToken c)
    {
        m_const = c;
    }

    IExpression convert(Query q) throws QuerySemanticException
    {
        IExpression op;
        switch (m_const.m_token)
        {
            // boolean literals
            case 4:
            case 5:
                // Kinds 4 and 5 share one branch: kind 4 gives true and kind 5 gives false.
                op = new BooleanConstant(m_const.m_token == 4);
                break;
            case 51:
                // The cast relies on the token code matching the token class; a mismatch throws
                // ClassCastException, not a semantic error.
                op = new IntegerConstant(((PTokenIntConst)m_const).m_c);
                break;
            case 52:
                op = new LongConstant(((PTokenLongConst)m_const).m_c);
                break;
            case 53:
                op = new FloatConstant(((PTokenFloatConst)m_const).m_c);
                break;
            case 54:
                op = new DoubleConstant(((PTokenDoubleConst)m_const).m_c);
                break;
            case 55:
                op = new StringConstant(((PTokenStringConst)m_const).m_c);
                break;
            default:
                throw Query.semanticError("type not yet implemented: " + m_const.m_token + " for " + this);
        }
        return op;
    }

    public String toString()
    {
        return m_const.toString();
    }
}
