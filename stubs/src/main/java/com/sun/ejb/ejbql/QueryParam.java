// Stands in for the reference implementation's EJB QL query parameter (com.sun.ejb.ejbql.
// QueryParam): one "?" of the SQL SQLGenerator makes, with the method argument (?n) it takes.
package com.sun.ejb.ejbql;

import java.lang.reflect.Field;

public class QueryParam
{
  /**
   * An argument bound as it is.
   */
  public static final int VALUE = 1;

  /**
   * An entity argument bound by its primary key, one "?" for each key column.
   */
  public static final int PRIMARY_KEY = 2;

  private int paramIndex;
  private int paramType;
  private Field pkeyClassField;

  public QueryParam( int paramIndex, int paramType, Field pkeyClassField )
  {
    this.paramIndex = paramIndex;
    this.paramType = paramType;
    this.pkeyClassField = pkeyClassField;
  }

  /**
   * n of ?n: the method argument, numbered from 1.
   */
  public int getParamIndex()
  {
    return paramIndex;
  }

  /**
   * VALUE or PRIMARY_KEY.
   */
  public int getParamType()
  {
    return paramType;
  }

  /**
   * For PRIMARY_KEY, the field of the compound key class whose column the "?" stands for; null
   * for a key of one column.
   */
  public Field getPkeyClassField()
  {
    return pkeyClassField;
  }
}
