/*
 * Pairs one boolean expression with the set of objects registered under it. evalExpr adds every
 * registered object to the caller's vector when the expression's current value is true. Each
 * object is stored as its own key, so adding an equal object again replaces it instead of
 * duplicating it.
 */
package com.dorbevel.server.jms.filter;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

final class QueryMap
{
    private Hashtable m_objects;

    private IBooleanExpression m_boolean;

    QueryMap(IBooleanExpression booleanExpr)
    {
        m_boolean = booleanExpr;
        m_objects = new Hashtable();
    }

    void addObject(Object o)
    {
        m_objects.put(o, o);
    }

    boolean removeObject(Object o)
    {
        m_objects.remove(o);
        // True means no objects remain; removing an object that is not present still returns
        // whether the set is empty.
        return m_objects.isEmpty();
    }

    public String toString()
    {
        String mstr = "";

        for(Enumeration enumeration = m_objects.elements(); enumeration.hasMoreElements();)
            mstr = mstr + enumeration.nextElement().toString() + " ";

        return " map: e=" + m_boolean + " o=" + mstr + " ";
    }

    void evalExpr(Vector trueObjects)
    {
        try
        {
            // A null result counts as not true, so no objects are added.
            if (!m_boolean.isNull() && m_boolean.getBooleanVal())
            {
                for(Enumeration enumeration = m_objects.elements(); enumeration.hasMoreElements();)
                    trueObjects.addElement(enumeration.nextElement());
            }
        } catch (QueryTypeException qtEx) {
          // IBooleanExpression could not be evaluated... let's bail out
          return;
        }
      }

    IBooleanExpression getExpr()
    {
        return m_boolean;
    }
}
