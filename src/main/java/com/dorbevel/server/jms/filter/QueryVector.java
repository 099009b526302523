package com.dorbevel.server.jms.filter;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

final class QueryVector
{
  private Hashtable maps = new Hashtable();
  private Hashtable objects;

  QueryVector()
  {
    objects = new Hashtable();
  }

  /**
   * Adds a query to the query store
   *
   * @param booleanExpr the expression of the query
   * @param obj any object to identify the query
   *
   * @exception AssertException if obj is already used
   */
  void addQuery(IBooleanExpression booleanExpr, Object obj)
    throws AssertException
  {
    if (objects.containsKey(obj))
      throw new AssertException("object not unique", null);

    objects.put(obj, booleanExpr);

    QueryMap qmap = (QueryMap) maps.get(booleanExpr);
    if (qmap == null)
    {
      Expression be = (Expression) booleanExpr;
      qmap = new QueryMap(booleanExpr);

      maps.put(booleanExpr, qmap);
    }
    qmap.addObject(obj);
  }

  /**
   * Removes a query from the query store
   *
   * @return true if found
   */
  boolean removeQuery(Object obj, ExpressionVector exprs)
    throws GeneralException
  {
    IBooleanExpression expr =
      (IBooleanExpression) objects.remove(obj);
    if (expr == null)
      return false;

    QueryMap qmap = (QueryMap) maps.get(expr);
    if (qmap == null)
      return false;

    if (qmap.removeObject(obj))
      maps.remove(expr);

    exprs.removeExpr(expr);

    return true;
  }

  /**
   * Evaluates all queries and collects the objects whose
   * queries are true.
   *
   * @param trueObjects the vector to store the objects in
   */
  void eval(Vector trueObjects)
  {
    trueObjects.removeAllElements();

    // evaluate all query maps ...
    Enumeration enumeration = maps.elements();
    while (enumeration.hasMoreElements())
    {
      QueryMap qm = (QueryMap) enumeration.nextElement();
      qm.evalExpr(trueObjects);
    }
  }

  public String toString()
  {
    String mstr = "";
    String ostr = "";

    Enumeration enumeration = maps.elements();
    while (enumeration.hasMoreElements())
    {
      mstr += ((QueryMap) enumeration.nextElement()).toString();
    }

    enumeration = objects.elements();
    while (enumeration.hasMoreElements())
    {
      ostr += enumeration.nextElement().toString()+" ";
    }

    return " maps: "+mstr+" objects: "+ostr+" ";
  }
}
