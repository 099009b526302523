// Stands in for the reference implementation's description of the Oracle SQL dialect
// (com.sun.ejb.sqlgen.OracleGenericDBInfo) for SQLGenerator.
package com.sun.ejb.sqlgen;

public class OracleGenericDBInfo
{
  /**
   * EJB QL's TRUE or FALSE in SQL; Oracle has no boolean literals and keeps booleans as 1 and 0.
   */
  public String getBooleanLiteral( boolean value )
  {
    return value ? "1" : "0";
  }
}
