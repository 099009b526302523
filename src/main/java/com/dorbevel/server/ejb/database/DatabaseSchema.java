package com.dorbevel.server.ejb.database;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * What the container needs to know of a database to make tables for container-managed entities:
 * the SQL type of each Java field type, how a primary key and a not-null column are declared, and
 * the names a column may not have. Read from a database-schema element:
 * <pre>
 * &lt;database-schema name="..." primary-key="primary key" not-null="not null"&gt;
 *   &lt;type-mapping type="java.lang.String" name="varchar(255)" /&gt;
 *   &lt;disallowed-field name="order" /&gt;
 * &lt;/database-schema&gt;
 * </pre>
 */
public class DatabaseSchema
{
  private static final String[][] POSTGRESQL_TYPES =
  {
    { "boolean", "boolean" }, { "java.lang.Boolean", "boolean" },
    { "byte", "smallint" }, { "java.lang.Byte", "smallint" },
    { "short", "smallint" }, { "java.lang.Short", "smallint" },
    { "char", "char(1)" }, { "java.lang.Character", "char(1)" },
    { "int", "integer" }, { "java.lang.Integer", "integer" },
    { "long", "bigint" }, { "java.lang.Long", "bigint" },
    { "float", "real" }, { "java.lang.Float", "real" },
    { "double", "double precision" }, { "java.lang.Double", "double precision" },
    { "java.lang.String", "varchar(255)" },
    { "java.math.BigDecimal", "numeric" }, { "java.math.BigInteger", "numeric" },
    { "java.sql.Date", "date" }, { "java.sql.Time", "time" },
    { "java.sql.Timestamp", "timestamp" }, { "java.util.Date", "timestamp" },
    { "[B", "bytea" }, { "java.io.Serializable", "bytea" }, { "java.lang.Object", "bytea" }
  };

  private static final String[] POSTGRESQL_RESERVED =
  {
    "all", "analyse", "analyze", "and", "any", "array", "as", "asc", "asymmetric", "both", "case",
    "cast", "check", "collate", "column", "constraint", "create", "current_date", "current_role",
    "current_time", "current_timestamp", "current_user", "default", "deferrable", "desc",
    "distinct", "do", "else", "end", "except", "false", "fetch", "for", "foreign", "from",
    "grant", "group", "having", "in", "initially", "intersect", "into", "lateral", "leading",
    "limit", "localtime", "localtimestamp", "not", "null", "offset", "on", "only", "or", "order",
    "placing", "primary", "references", "returning", "select", "session_user", "some",
    "symmetric", "table", "then", "to", "trailing", "true", "union", "unique", "user", "using",
    "variadic", "when", "where", "window", "with"
  };

  private String name;
  private String primaryKey = "primary key";
  private String notNull = "not null";
  private Map typeMappings = new LinkedHashMap();
  private Set disallowedFields = new HashSet();

  public DatabaseSchema( String name )
  {
    this.name = name;
  }

  public DatabaseSchema( Element element )
  {
    this( element.getAttribute( "name" ) );
    if ( element.hasAttribute( "primary-key" ) )
      primaryKey = element.getAttribute( "primary-key" );
    if ( element.hasAttribute( "not-null" ) )
      notNull = element.getAttribute( "not-null" );

    NodeList children = element.getChildNodes();
    for ( int i = 0; i < children.getLength(); i++ )
    {
      Node child = children.item( i );
      if ( !( child instanceof Element ) )
        continue;
      Element item = (Element) child;
      if ( item.getTagName().equals( "type-mapping" ) )
        addTypeMapping( item.getAttribute( "type" ), item.getAttribute( "name" ) );
      else if ( item.getTagName().equals( "disallowed-field" ) )
        addDisallowedField( item.getAttribute( "name" ) );
    }
  }

  /**
   * The schema of PostgreSQL: binary and serialized values go to bytea.
   */
  public static DatabaseSchema getPostgreSQLSchema()
  {
    DatabaseSchema schema = new DatabaseSchema( "PostgreSQL" );
    for ( int i = 0; i < POSTGRESQL_TYPES.length; i++ )
      schema.addTypeMapping( POSTGRESQL_TYPES[i][0], POSTGRESQL_TYPES[i][1] );
    for ( int i = 0; i < POSTGRESQL_RESERVED.length; i++ )
      schema.addDisallowedField( POSTGRESQL_RESERVED[i] );
    return schema;
  }

  public String getName()
  {
    return name;
  }

  /**
   * What declares the primary key columns: "primary key" in "primary key (id)".
   */
  public String getPrimaryKey()
  {
    return primaryKey;
  }

  public String getNotNull()
  {
    return notNull;
  }

  public void addTypeMapping( String javaType, String sqlType )
  {
    typeMappings.put( javaType, sqlType );
  }

  /**
   * The SQL type of a field of that Java type: the type's own mapping, else that of the first
   * mapped type it can be assigned to (in the order of the mappings); null when there is none.
   */
  public String getTypeMapping( Class type )
  {
    String sqlType = (String) typeMappings.get( type.getName() );
    if ( sqlType != null || type.isPrimitive() )
      return sqlType;

    for ( Iterator i = typeMappings.entrySet().iterator(); i.hasNext(); )
    {
      Map.Entry entry = (Map.Entry) i.next();
      try
      {
        Class mapped = Class.forName( (String) entry.getKey(), false, DatabaseSchema.class.getClassLoader() );
        if ( mapped.isAssignableFrom( type ) )
          return (String) entry.getValue();
      }
      catch ( ClassNotFoundException e )
      {
        // a primitive or unknown name: only ever matches exactly
      }
    }
    return null;
  }

  public void addDisallowedField( String name )
  {
    disallowedFields.add( name.toLowerCase() );
  }

  /**
   * Whether a column may not have that name (a reserved word of the database), in any case.
   */
  public boolean isDisallowedField( String name )
  {
    return disallowedFields.contains( name.toLowerCase() );
  }

  public String toString()
  {
    return "[database-schema " + name + "]";
  }
}
