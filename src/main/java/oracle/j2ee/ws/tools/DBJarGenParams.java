/*
 * What DBJarGenerator needs to build the client jar of a database web service: the database to
 * reach (schema as user[/password], JDBC URL), where to work (temporary directory), the package
 * prefix of the generated classes, and the one kind of service: a database package with the
 * names of its methods, SQL statements with their names, or a Java call-in class.
 */
package oracle.j2ee.ws.tools;

import java.util.ArrayList;
import java.util.List;

public class DBJarGenParams
{
  private String schema;
  private String dbUrl;
  private String tempDir;
  private String prefix;
  private String dbPkgName;
  private List methodNames = new ArrayList();
  private String[] sqlStmts;
  private String[] sqlStmtNames;
  private String javaCallinName;

  public String getSchema()
  {
    return schema;
  }

  public void setSchema( String schema )
  {
    this.schema = schema;
  }

  public String getDbUrl()
  {
    return dbUrl;
  }

  public void setDbUrl( String dbUrl )
  {
    this.dbUrl = dbUrl;
  }

  public String getTempDir()
  {
    return tempDir;
  }

  public void setTempDir( String tempDir )
  {
    this.tempDir = tempDir;
  }

  public String getPrefix()
  {
    return prefix;
  }

  public void setPrefix( String prefix )
  {
    this.prefix = prefix;
  }

  public String getDbPkgName()
  {
    return dbPkgName;
  }

  public void setDbPkgName( String dbPkgName )
  {
    this.dbPkgName = dbPkgName;
  }

  /** names of the package's methods to publish; empty for all of them and in the other modes */
  public List getMethodNames()
  {
    return methodNames;
  }

  public void setMethodNames( List methodNames )
  {
    this.methodNames = methodNames;
  }

  public String[] getSqlStmts()
  {
    return sqlStmts;
  }

  public void setSqlStmts( String[] sqlStmts )
  {
    this.sqlStmts = sqlStmts;
  }

  /** names of the methods that run the statements at the same indexes */
  public String[] getSqlStmtNames()
  {
    return sqlStmtNames;
  }

  public void setSqlStmtNames( String[] sqlStmtNames )
  {
    this.sqlStmtNames = sqlStmtNames;
  }

  public String getJavaCallinName()
  {
    return javaCallinName;
  }

  public void setJavaCallinName( String javaCallinName )
  {
    this.javaCallinName = javaCallinName;
  }
}
