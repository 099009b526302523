/*
 * A parse-tree leaf that names a message field. convert checks the name against the query's
 * format, gets a field accessor from the query, and wraps both in a field-name expression picked
 * by the type the format declares for that field. Unknown names, names the query cannot access and
 * unlisted types all become semantic errors, so a bad field is rejected while the expression is
 * being converted.
 */
package com.dorbevel.server.jms.filter;

class PFieldName extends PNode
{
    PTokenIdent m_name;

    PFieldName(PTokenIdent name)
    {
        m_name = name;
    }

    String getFieldName()
    {
        return m_name.m_ident;
    }

    IExpression convert(Query q) throws QuerySemanticException
    {
        String fieldName = getFieldName();
        FormatField f = q.getFormat().lookupField(fieldName);

        // The format lookup comes first, so a name missing from the format is reported before any
        // accessor is requested.
        if (f == null)
            throw Query.semanticError("field name " + fieldName + " not in format for: " + this);

        FieldAccess acc = null;
        try {
        	acc = q.getFieldAccess(fieldName);
        }
        catch(NoSuchFieldException nsfEx)
          {
          // Both accessor failures map to the same message, so the original exception and its
          // detail are dropped.
          throw Query.semanticError("field name " + fieldName + " not valid for: " + this);
        }
        catch(UnsupportedFieldException uEx) {
          throw Query.semanticError("field name " + fieldName + " not valid for: " + this);
        }
        IExpression op;
        // The format's type code, not the accessor, chooses the expression class; codes outside 1
        // to 7 are rejected.
        switch (f.getType())
        {
            case 1:
                op = new BooleanFieldName(fieldName,acc);
                break;
            case 2:
                op = new IntegerFieldName(fieldName,acc);
                break;
            case 3:
                op = new StringFieldName(fieldName,acc);
                break;
            case 4:
                op = new LongFieldName(fieldName,acc);
                break;
            case 5:
                op = new FloatFieldName(fieldName,acc);
                break;
            case 6:
                op = new DoubleFieldName(fieldName,acc);
                break;
            case 7:
                op = new DynamicFieldName(fieldName, acc);
                break;
                
            default:
                throw Query.semanticError("type not yet implemented: " + f.getType() + " for " + this);
        }
        return op;
    }

    public String toString()
    {
        return m_name.toString();
    }
}
