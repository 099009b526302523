// Stands in for the reference implementation's query descriptor
// (com.sun.enterprise.deployment.QueryDescriptor): the EJB QL of one finder or select method and,
// once SQLGenerator has translated it, its SQL and the parameters and result of that SQL.
package com.sun.enterprise.deployment;

import com.dorbevel.server.ejb.deployment.MethodDescriptor;
import com.dorbevel.server.http.JSPPageCompilation;
import com.dorbevel.util.CharString;
import com.sun.ejb.ejbql.RuntimeInfoVisitor;

public class QueryDescriptor
{
  private MethodDescriptor method;
  private String query;
  private String sql;
  private RuntimeInfoVisitor runtimeInfo;

  public QueryDescriptor( MethodDescriptor method, String query )
  {
    this.method = method;
    this.query = query;
  }

  /**
   * The finder or select method the query is for.
   */
  public MethodDescriptor getMethod()
  {
    return method;
  }

  /**
   * The EJB QL.
   */
  public String getQuery()
  {
    return query;
  }

  public void setSQL( String sql, RuntimeInfoVisitor runtimeInfo )
  {
    this.sql = sql;
    this.runtimeInfo = runtimeInfo;
  }

  /**
   * The SQL as it may stand between the quotes of a Java string literal of generated source.
   */
  public String getSQLAsPrintableString()
  {
    if ( sql == null )
      throw new IllegalStateException( "No SQL for " + method.getName() + ": its ejb-ql is empty or has not been translated" );
    return JSPPageCompilation.javaSourceEncode( new CharString( sql ) ).toString();
  }

  public RuntimeInfoVisitor getEjbQlRuntimeInfo()
  {
    return runtimeInfo;
  }
}
