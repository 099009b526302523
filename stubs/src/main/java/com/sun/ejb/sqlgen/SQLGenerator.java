// Stands in for the reference implementation's EJB QL to SQL generator
// (com.sun.ejb.sqlgen.SQLGenerator): translates the EJB QL of the finder and select methods of a
// bundle into SQL over the tables and columns of the server's EJB descriptor model.
// SELECT [DISTINCT] OBJECT(v) | path FROM Schema [AS] v, IN(path) [AS] v ... [WHERE ...]
// [ORDER BY path [ASC|DESC], ...], with ?n parameters, literals, + - * /, = <> < <= > >=, AND,
// OR, NOT, [NOT] BETWEEN, [NOT] LIKE ... [ESCAPE ...], [NOT] IN (...), IS [NOT] NULL,
// IS [NOT] EMPTY and [NOT] MEMBER [OF]. Navigation over single-valued relationship fields joins
// the tables in the where clause (through the relation table where the relation has one);
// IS EMPTY and MEMBER OF become EXISTS subqueries.
package com.sun.ejb.sqlgen;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.database.TableIteration;
import com.dorbevel.server.ejb.deployment.BeanDescriptor;
import com.dorbevel.server.ejb.deployment.CollectionORMapping;
import com.dorbevel.server.ejb.deployment.ContainerManagedField;
import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;
import com.dorbevel.server.ejb.deployment.ORMapping;
import com.sun.ejb.ejbql.QueryParam;
import com.sun.ejb.ejbql.RuntimeInfoVisitor;
import com.sun.enterprise.deployment.EjbBundleDescriptor;
import com.sun.enterprise.deployment.EjbCMPEntityDescriptor;
import com.sun.enterprise.deployment.PersistenceDescriptor;
import com.sun.enterprise.deployment.QueryDescriptor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLGenerator
{
  /**
   * The select list "OBJECT(alias)" of a finder, which the container replaces with the columns it
   * reads.
   */
  private static final Pattern OBJECT_TOKEN = Pattern.compile( "(?i)^(\\s*SELECT\\s+(?:DISTINCT\\s+)?)OBJECT\\s*\\(\\s*(\\w+)\\s*\\)" );

  private static final Pattern NUMBER = Pattern.compile( "(\\d+(?:\\.\\d*)?(?:[eE][+-]?\\d+)?)[lLfFdD]?" );

  /**
   * Translates the queries of the bundle's entities (of the entity named ejbName only, when it is
   * not null) and gives each its SQL; an empty ejb-ql, for a finder the server's descriptor gives
   * the query of, is left alone. With objectToken the select list of a finder is left as
   * "OBJECT(alias)" for spliceSelectList; select methods get the columns they return.
   */
  public static void generateSQL( EjbBundleDescriptor bundle, String ejbName, boolean objectToken, OracleGenericDBInfo dbInfo )
    throws InstantiationException
  {
    for ( EjbCMPEntityDescriptor ejb : bundle.getEjbs() )
    {
      EntityBeanDescriptor bean = ejb.getPersistenceDescriptor().getOc4jEntity();
      if ( ejbName != null && !ejbName.equals( bean.getName() ) )
        continue;
      for ( QueryDescriptor query : ejb.getPersistenceDescriptor().getQueries() )
      {
        if ( query.getQuery() == null )
          continue;
        try
        {
          new Translation( bundle, bean, query, objectToken, dbInfo ).translate();
        }
        catch ( InstantiationException e )
        {
          throw new InstantiationException( "EJB QL of " + bean.getName() + "." + query.getMethod().getName() + ": " + e.getMessage() + " in '" + query.getQuery() + "'" );
        }
      }
    }
  }

  /**
   * True when the select list of the SQL is an "OBJECT(alias)" for the container's columns.
   */
  public static boolean isQueryWithObjectToken( String sql )
  {
    return OBJECT_TOKEN.matcher( sql ).lookingAt();
  }

  /**
   * The SQL with its "OBJECT(alias)" replaced by the comma separated columns of selectList, each
   * qualified with the alias.
   */
  public static String spliceSelectList( String sql, String selectList )
  {
    Matcher matcher = OBJECT_TOKEN.matcher( sql );
    if ( !matcher.lookingAt() )
      return sql;
    StringBuilder spliced = new StringBuilder( matcher.group( 1 ) );
    String[] items = selectList.split( "," );
    for ( int i = 0; i < items.length; i++ )
      spliced.append( i > 0 ? ", " : "" ).append( matcher.group( 2 ) ).append( '.' ).append( items[i].trim() );
    return spliced.append( sql.substring( matcher.end() ) ).toString();
  }

  private record Token( char kind, String text ) {}

  /**
   * An entity reached in the query: the alias of its table there.
   */
  private record At( String alias, EntityBeanDescriptor bean ) {}

  private interface Node {}
  private record Path( String var, List<String> names ) implements Node {}
  private record Param( int index ) implements Node {}
  private record Literal( String sql ) implements Node {}
  /** left is null for a sign. */
  private record Arith( String op, Node left, Node right ) implements Node {}
  private record Logic( String op, Node left, Node right ) implements Node {}
  private record Not( Node condition ) implements Node {}
  private record Compare( String op, Node left, Node right ) implements Node {}
  private record Between( boolean not, Node value, Node low, Node high ) implements Node {}
  private record Like( boolean not, Node value, Node pattern, Node escape ) implements Node {}
  private record In( boolean not, Node value, List<Node> items ) implements Node {}
  private record IsNull( boolean not, Node value ) implements Node {}
  private record IsEmpty( boolean not, Path collection ) implements Node {}
  private record MemberOf( boolean not, Node entity, Path collection ) implements Node {}

  /**
   * The translation of one query: its EJB QL is parsed into nodes, then the from clause is made
   * from the declarations and the select list, conditions and order from the nodes.
   */
  private static final class Translation
  {
    private EjbBundleDescriptor bundle;
    private EntityBeanDescriptor bean;
    private QueryDescriptor query;
    private boolean objectToken;
    private OracleGenericDBInfo dbInfo;

    private List<Token> tokens = new ArrayList<>();
    private int pos;
    private Map<String, At> vars = new HashMap<>();
    private Map<String, At> navigated = new HashMap<>();
    private List<String> from = new ArrayList<>();
    private List<String> joins = new ArrayList<>();
    private List<QueryParam> params = new ArrayList<>();
    private int aliases;

    Translation( EjbBundleDescriptor bundle, EntityBeanDescriptor bean, QueryDescriptor query, boolean objectToken, OracleGenericDBInfo dbInfo )
    {
      this.bundle = bundle;
      this.bean = bean;
      this.query = query;
      this.objectToken = objectToken;
      this.dbInfo = dbInfo;
    }

    void translate()
      throws InstantiationException
    {
      tokenize( query.getQuery() );

      expect( "SELECT" );
      boolean distinct = accept( "DISTINCT" );
      boolean object = accept( "OBJECT" );
      if ( object )
        expect( "(" );
      Path selected = path();
      if ( object )
      {
        expect( ")" );
        if ( !selected.names().isEmpty() )
          throw error( "OBJECT takes an identification variable" );
      }
      expect( "FROM" );
      do
        declaration();
      while ( accept( "," ) );
      Node where = accept( "WHERE" ) ? or() : null;
      List<Path> orderBy = new ArrayList<>();
      List<String> directions = new ArrayList<>();
      if ( accept( "ORDER" ) )
      {
        expect( "BY" );
        do
        {
          orderBy.add( path() );
          directions.add( accept( "DESC" ) ? " DESC" : accept( "ASC" ) ? " ASC" : "" );
        }
        while ( accept( "," ) );
      }
      if ( pos < tokens.size() )
        throw error( "unexpected " + tokens.get( pos ).text() );

      StringBuilder sql = new StringBuilder( "SELECT " );
      if ( distinct )
        sql.append( "DISTINCT " );
      ContainerManagedField returnField = null;
      EntityBeanDescriptor returnFieldOwner = null;
      At result = null;
      if ( selected.names().isEmpty() )
        result = var( selected.var() );
      else
      {
        At owner = prefix( selected );
        ContainerManagedField field = field( owner.bean(), last( selected ) );
        if ( field.isCMR() )
          result = navigate( selected, owner, singleValued( field ) );
        else
        {
          returnField = field;
          returnFieldOwner = owner.bean();
          sql.append( single( qualify( owner.alias(), columns( field ) ) ) );
        }
      }
      if ( result != null )
      {
        if ( objectToken && query.getMethod().getName().startsWith( "find" ) )
          sql.append( "OBJECT(" ).append( result.alias() ).append( ")" );
        else
          sql.append( String.join( ", ", qualify( result.alias(), keyColumns( result.bean() ) ) ) );
      }

      String condition = where == null ? null : condition( where );
      StringBuilder order = new StringBuilder();
      for ( int i = 0; i < orderBy.size(); i++ )
        order.append( i == 0 ? " ORDER BY " : ", " ).append( single( columns( orderBy.get( i ) ) ) ).append( directions.get( i ) );

      sql.append( " FROM " ).append( String.join( ", ", from ) );
      List<String> conditions = new ArrayList<>( joins );
      if ( condition != null )
        conditions.add( condition );
      if ( !conditions.isEmpty() )
        sql.append( " WHERE " ).append( String.join( " AND ", conditions ) );
      sql.append( order );

      query.setSQL( sql.toString(), new RuntimeInfoVisitor( params, returnField, returnFieldOwner, result == null ? null : persistence( result.bean() ) ) );
    }

    // --- the from clause

    /**
     * "Schema [AS] v" or "IN(path) [AS] v".
     */
    private void declaration()
      throws InstantiationException
    {
      At at;
      if ( accept( "IN" ) )
      {
        expect( "(" );
        Path collection = path();
        expect( ")" );
        At owner = prefix( collection );
        ContainerManagedField field = collectionValued( field( owner.bean(), last( collection ) ) );
        at = new At( alias(), target( field ) );
        from.add( at.bean().getTableName() + " " + at.alias() );
        join( owner, field, at, from, joins );
      }
      else
      {
        String schema = word();
        EntityBeanDescriptor entity = bean.getPackage().getEntityBySchema( schema );
        if ( entity == null )
          throw error( "no entity has the abstract schema name " + schema );
        at = new At( alias(), entity );
        from.add( entity.getTableName() + " " + at.alias() );
      }
      accept( "AS" );
      String var = word();
      if ( vars.put( var.toLowerCase(), at ) != null )
        throw error( "the identification variable " + var + " is declared twice" );
    }

    /**
     * The entity reached over the relationship field of owner: joined once for each path.
     */
    private At navigate( Path path, At owner, ContainerManagedField field )
      throws InstantiationException
    {
      String key = path.var().toLowerCase() + "." + String.join( ".", path.names() );
      At at = navigated.get( key );
      if ( at == null )
      {
        at = new At( alias(), target( field ) );
        from.add( at.bean().getTableName() + " " + at.alias() );
        join( owner, field, at, from, joins );
        navigated.put( key, at );
      }
      return at;
    }

    /**
     * Adds the conditions (and the relation table, when the relation has one) that relate the
     * rows of owner and target over the relationship field of owner.
     */
    private void join( At owner, ContainerManagedField field, At target, List<String> from, List<String> conditions )
      throws InstantiationException
    {
      if ( inOwnersRow( field ) )
      {
        pair( conditions, owner.alias(), columns( field ), target.alias(), keyColumns( target.bean() ) );
        return;
      }
      ORMapping mapping = field.getORMapping() != null ? field.getORMapping() : new CollectionORMapping( field );
      if ( mapping instanceof CollectionORMapping && ( (CollectionORMapping) mapping ).isOneToManyBiSlave() )
      {
        pair( conditions, target.alias(), columns( field.getPeer().getRelation().getResolved() ), owner.alias(), keyColumns( owner.bean() ) );
        return;
      }
      String table = alias();
      from.add( mapping.getTableName() + " " + table );
      pair( conditions, table, mapping.getKeyField() != null ? columns( mapping.getKeyField() ) : referenceColumns( owner.bean() ), owner.alias(), keyColumns( owner.bean() ) );
      pair( conditions, table, mapping.getValueField() != null ? columns( mapping.getValueField() ) : referenceColumns( target.bean() ), target.alias(), keyColumns( target.bean() ) );
    }

    /**
     * True for a single-valued relationship field kept as the key of the related entity in the
     * row of its own entity.
     */
    private boolean inOwnersRow( ContainerManagedField field )
    {
      return !field.getPeer().isMany() && !field.isPersistedToAssociationTable();
    }

    /**
     * The columns of a relation table that hold the key of the entity: named after the entity,
     * with the key's columns after it for a key of several.
     */
    private List<String> referenceColumns( EntityBeanDescriptor entity )
      throws InstantiationException
    {
      List<String> keys = keyColumns( entity );
      if ( keys.size() == 1 )
        return Collections.singletonList( entity.getName() );
      List<String> columns = new ArrayList<>();
      for ( String key : keys )
        columns.add( entity.getName() + "_" + key );
      return columns;
    }

    /**
     * The entity owning the last field of the path: its variable's, navigated over the fields
     * before it.
     */
    private At prefix( Path path )
      throws InstantiationException
    {
      At at = var( path.var() );
      for ( int i = 0; i < path.names().size() - 1; i++ )
      {
        ContainerManagedField field = field( at.bean(), path.names().get( i ) );
        if ( !field.isCMR() )
          throw error( path.names().get( i ) + " is not a relationship field to navigate over" );
        at = navigate( new Path( path.var(), path.names().subList( 0, i + 1 ) ), at, singleValued( field ) );
      }
      return at;
    }

    // --- conditions

    /**
     * The SQL of a condition; AND and OR come parenthesised, so that any condition can stand after
     * the join conditions' AND.
     */
    private String condition( Node node )
      throws InstantiationException
    {
      if ( node instanceof Logic logic )
        return "(" + condition( logic.left() ) + " " + logic.op() + " " + condition( logic.right() ) + ")";
      if ( node instanceof Not not )
        return "NOT (" + condition( not.condition() ) + ")";
      if ( node instanceof Compare compare )
        return compare( compare );
      if ( node instanceof Between between )
        return scalar( between.value() ) + ( between.not() ? " NOT" : "" ) + " BETWEEN " + scalar( between.low() ) + " AND " + scalar( between.high() );
      if ( node instanceof Like like )
        return scalar( like.value() ) + ( like.not() ? " NOT" : "" ) + " LIKE " + scalar( like.pattern() ) + ( like.escape() == null ? "" : " ESCAPE " + scalar( like.escape() ) );
      if ( node instanceof In in )
      {
        StringBuilder sql = new StringBuilder( scalar( in.value() ) ).append( in.not() ? " NOT IN (" : " IN (" );
        for ( int i = 0; i < in.items().size(); i++ )
          sql.append( i > 0 ? ", " : "" ).append( scalar( in.items().get( i ) ) );
        return sql.append( ")" ).toString();
      }
      if ( node instanceof IsNull isNull )
        return isNull( isNull );
      if ( node instanceof IsEmpty isEmpty )
      {
        At owner = prefix( isEmpty.collection() );
        return ( isEmpty.not() ? "" : "NOT " ) + exists( owner, collectionValued( field( owner.bean(), last( isEmpty.collection() ) ) ), null );
      }
      if ( node instanceof MemberOf member )
      {
        At owner = prefix( member.collection() );
        return ( member.not() ? "NOT " : "" ) + exists( owner, collectionValued( field( owner.bean(), last( member.collection() ) ) ), member.entity() );
      }
      throw error( "a value where a condition is expected" );
    }

    /**
     * A comparison of values, or of entities (by their keys, column by column; = and <> only).
     */
    private String compare( Compare compare )
      throws InstantiationException
    {
      EntityBeanDescriptor entity = entity( compare.left() );
      if ( entity == null )
        entity = entity( compare.right() );
      boolean equals = compare.op().equals( "=" );
      if ( entity != null && !equals && !compare.op().equals( "<>" ) )
        throw error( "entities are compared with = and <> only" );
      List<String> left = values( compare.left(), entity );
      List<String> right = values( compare.right(), entity );
      if ( left.size() != right.size() )
        throw error( "cannot compare " + left + " with " + right );
      List<String> comparisons = new ArrayList<>();
      for ( int i = 0; i < left.size(); i++ )
        comparisons.add( left.get( i ) + " " + compare.op() + " " + right.get( i ) );
      if ( comparisons.size() == 1 )
        return comparisons.get( 0 );
      return "(" + String.join( equals ? " AND " : " OR ", comparisons ) + ")";
    }

    /**
     * IS [NOT] NULL of a value, or of a single-valued relationship: its key columns in the
     * entity's row, else whether the relation table has a row for it.
     */
    private String isNull( IsNull isNull )
      throws InstantiationException
    {
      if ( isNull.value() instanceof Path path && !path.names().isEmpty() )
      {
        At owner = prefix( path );
        ContainerManagedField field = field( owner.bean(), last( path ) );
        if ( field.isCMR() && !inOwnersRow( singleValued( field ) ) )
          return ( isNull.not() ? "" : "NOT " ) + exists( owner, field, null );
      }
      List<String> tests = new ArrayList<>();
      for ( String value : values( isNull.value(), null ) )
        tests.add( value + ( isNull.not() ? " IS NOT NULL" : " IS NULL" ) );
      return tests.size() == 1 ? tests.get( 0 ) : "(" + String.join( " AND ", tests ) + ")";
    }

    /**
     * EXISTS of the entities related to owner over the field (the one member when member is
     * given).
     */
    private String exists( At owner, ContainerManagedField field, Node member )
      throws InstantiationException
    {
      At target = new At( alias(), target( field ) );
      List<String> subFrom = new ArrayList<>( Collections.singletonList( target.bean().getTableName() + " " + target.alias() ) );
      List<String> subConditions = new ArrayList<>();
      join( owner, field, target, subFrom, subConditions );
      if ( member != null )
        pair( subConditions, target.alias(), keyColumns( target.bean() ), null, values( member, target.bean() ) );
      return "EXISTS (SELECT 1 FROM " + String.join( ", ", subFrom ) + " WHERE " + String.join( " AND ", subConditions ) + ")";
    }

    // --- values

    /**
     * The entity a path stands for; null for any other value.
     */
    private EntityBeanDescriptor entity( Node node )
      throws InstantiationException
    {
      if ( !( node instanceof Path path ) )
        return null;
      if ( path.names().isEmpty() )
        return var( path.var() ).bean();
      ContainerManagedField field = field( prefix( path ).bean(), last( path ) );
      return field.isCMR() ? target( singleValued( field ) ) : null;
    }

    /**
     * The SQL of a value: the columns of a path (the key columns of an entity), a "?" for each
     * key column of entity for a parameter compared with it, else one expression.
     */
    private List<String> values( Node node, EntityBeanDescriptor entity )
      throws InstantiationException
    {
      if ( node instanceof Path path )
        return columns( path );
      if ( node instanceof Param param && entity != null )
      {
        List<String> marks = new ArrayList<>();
        for ( int i = 0; i < keyColumns( entity ).size(); i++ )
        {
          params.add( new QueryParam( index( param ), QueryParam.PRIMARY_KEY, keyClassField( entity, i ) ) );
          marks.add( "?" );
        }
        return marks;
      }
      return Collections.singletonList( scalar( node ) );
    }

    /**
     * The qualified columns of a path: of its cmp-field, or the key columns of the entity it
     * reaches (in the row of the entity before, when the relation is kept there).
     */
    private List<String> columns( Path path )
      throws InstantiationException
    {
      if ( path.names().isEmpty() )
      {
        At at = var( path.var() );
        return qualify( at.alias(), keyColumns( at.bean() ) );
      }
      At owner = prefix( path );
      ContainerManagedField field = field( owner.bean(), last( path ) );
      if ( field.isCMR() && !inOwnersRow( singleValued( field ) ) )
      {
        At target = navigate( path, owner, field );
        return qualify( target.alias(), keyColumns( target.bean() ) );
      }
      return qualify( owner.alias(), columns( field ) );
    }

    /**
     * The SQL of a single value.
     */
    private String scalar( Node node )
      throws InstantiationException
    {
      if ( node instanceof Path path )
      {
        if ( entity( path ) != null )
          throw error( "an entity where a value is expected" );
        return single( columns( path ) );
      }
      if ( node instanceof Param param )
      {
        params.add( new QueryParam( index( param ), QueryParam.VALUE, null ) );
        return "?";
      }
      if ( node instanceof Literal literal )
        return literal.sql();
      if ( node instanceof Arith arith )
        return arith.left() == null ? arith.op() + scalar( arith.right() ) : "(" + scalar( arith.left() ) + " " + arith.op() + " " + scalar( arith.right() ) + ")";
      throw error( "a condition where a value is expected" );
    }

    private int index( Param param )
      throws InstantiationException
    {
      if ( param.index() < 1 || param.index() > query.getMethod().getParameterNames().length )
        throw error( "?" + param.index() + " is not a parameter of the method" );
      return param.index();
    }

    // --- the model

    private At var( String name )
      throws InstantiationException
    {
      At at = vars.get( name.toLowerCase() );
      if ( at == null )
        throw error( "unknown identification variable " + name );
      return at;
    }

    private ContainerManagedField field( EntityBeanDescriptor entity, String name )
      throws InstantiationException
    {
      ContainerManagedField field = entity.getContainerManagedField( name, entity );
      if ( field == null )
        throw error( entity.getName() + " has no field " + name );
      return field;
    }

    private ContainerManagedField singleValued( ContainerManagedField field )
      throws InstantiationException
    {
      if ( field.isCMR() && field.getPeer().isMany() )
        throw error( "the collection-valued field " + field.getName() + " is allowed in IN, IS EMPTY and MEMBER OF only" );
      return field;
    }

    private ContainerManagedField collectionValued( ContainerManagedField field )
      throws InstantiationException
    {
      if ( !field.isCMR() || !field.getPeer().isMany() )
        throw error( field.getName() + " is not a collection-valued relationship field" );
      return field;
    }

    /**
     * The entity on the other side of a relationship field.
     */
    private EntityBeanDescriptor target( ContainerManagedField field )
      throws InstantiationException
    {
      BeanDescriptor target = field.getPeerName() == null ? null : bean.getPackage().getBean( field.getPeerName() );
      if ( !( target instanceof EntityBeanDescriptor ) )
        throw error( "the relationship field " + field.getName() + " does not lead to an entity of the jar" );
      return (EntityBeanDescriptor) target;
    }

    private PersistenceDescriptor persistence( EntityBeanDescriptor entity )
      throws InstantiationException
    {
      EjbCMPEntityDescriptor ejb = bundle.getEjbByName( entity.getName() );
      if ( ejb == null )
        throw error( entity.getName() + " is not a container-managed entity" );
      return ejb.getPersistenceDescriptor();
    }

    /**
     * The columns of a field, unqualified.
     */
    private List<String> columns( ContainerManagedField field )
      throws InstantiationException
    {
      StringBuffer names = new StringBuffer();
      try
      {
        field.appendFieldNames( names, new TableIteration(), 0, false );
      }
      catch ( CompilationException e )
      {
        throw error( e.getMessage() );
      }
      return names.length() == 0 ? Collections.emptyList() : Arrays.asList( names.toString().split( ", " ) );
    }

    private List<String> keyColumns( EntityBeanDescriptor entity )
      throws InstantiationException
    {
      return columns( entity.getPrimaryKey() );
    }

    /**
     * The field of the compound key class of the entity for its key column; null for a key of one
     * column.
     */
    private Field keyClassField( EntityBeanDescriptor entity, int column )
    {
      if ( entity.getPrimaryKeyField() != null || entity.isAutomaticIdentity() )
        return null;
      List keyFields = new ArrayList( entity.getPrimaryKey().getPropertyFields() );
      try
      {
        return column < keyFields.size() ? entity.getPrimaryKeyClass().getField( ( (ContainerManagedField) keyFields.get( column ) ).getName() ) : null;
      }
      catch ( NoSuchFieldException e )
      {
        return null;
      }
    }

    // --- SQL text

    private String alias()
    {
      return "t" + aliases++;
    }

    private static List<String> qualify( String alias, List<String> columns )
    {
      List<String> qualified = new ArrayList<>();
      for ( String column : columns )
        qualified.add( alias + "." + column );
      return qualified;
    }

    /**
     * Adds "alias.column = otherAlias.otherColumn" (other values as they are when otherAlias is
     * null) for each column.
     */
    private void pair( List<String> conditions, String alias, List<String> columns, String otherAlias, List<String> others )
      throws InstantiationException
    {
      if ( columns.size() != others.size() || columns.isEmpty() )
        throw error( "cannot relate the columns " + columns + " to " + others + " (are the fields initialised?)" );
      for ( int i = 0; i < columns.size(); i++ )
        conditions.add( alias + "." + columns.get( i ) + " = " + ( otherAlias == null ? "" : otherAlias + "." ) + others.get( i ) );
    }

    private String single( List<String> columns )
      throws InstantiationException
    {
      if ( columns.size() != 1 )
        throw error( "a value of " + columns.size() + " columns " + columns + " where one is expected" );
      return columns.get( 0 );
    }

    private static String last( Path path )
    {
      return path.names().get( path.names().size() - 1 );
    }

    private InstantiationException error( String message )
    {
      return new InstantiationException( message );
    }

    // --- parsing

    private void tokenize( String ql )
      throws InstantiationException
    {
      int i = 0;
      while ( i < ql.length() )
      {
        char c = ql.charAt( i );
        int start = i;
        if ( Character.isWhitespace( c ) )
        {
          i++;
          continue;
        }
        if ( c == '\'' )
        {
          do
          {
            i = ql.indexOf( '\'', i + 1 );
            if ( i < 0 )
              throw error( "unterminated string literal" );
            i++;
          }
          while ( i < ql.length() && ql.charAt( i ) == '\'' );
          tokens.add( new Token( 's', ql.substring( start, i ) ) );
        }
        else if ( c == '?' )
        {
          while ( ++i < ql.length() && Character.isDigit( ql.charAt( i ) ) )
            ;
          if ( i == start + 1 )
            throw error( "? without a number" );
          tokens.add( new Token( 'p', ql.substring( start + 1, i ) ) );
        }
        else if ( Character.isDigit( c ) )
        {
          Matcher number = NUMBER.matcher( ql ).region( i, ql.length() );
          number.lookingAt();
          tokens.add( new Token( 'n', number.group( 1 ) ) );
          i = number.end();
        }
        else if ( Character.isJavaIdentifierStart( c ) )
        {
          while ( ++i < ql.length() && Character.isJavaIdentifierPart( ql.charAt( i ) ) )
            ;
          tokens.add( new Token( 'w', ql.substring( start, i ) ) );
        }
        else if ( ql.startsWith( "<>", i ) || ql.startsWith( "<=", i ) || ql.startsWith( ">=", i ) )
        {
          tokens.add( new Token( 'o', ql.substring( i, i + 2 ) ) );
          i += 2;
        }
        else if ( "=<>+-*/(),.".indexOf( c ) >= 0 )
        {
          tokens.add( new Token( 'o', String.valueOf( c ) ) );
          i++;
        }
        else
          throw error( "unexpected character '" + c + "'" );
      }
    }

    /**
     * Takes the next token when it is the keyword or symbol.
     */
    private boolean accept( String text )
    {
      if ( pos < tokens.size() && ( tokens.get( pos ).kind() == 'w' || tokens.get( pos ).kind() == 'o' ) && tokens.get( pos ).text().equalsIgnoreCase( text ) )
      {
        pos++;
        return true;
      }
      return false;
    }

    private void expect( String text )
      throws InstantiationException
    {
      if ( !accept( text ) )
        throw error( "expected " + text + ( pos < tokens.size() ? " at " + tokens.get( pos ).text() : " at the end" ) );
    }

    private Token next()
      throws InstantiationException
    {
      if ( pos >= tokens.size() )
        throw error( "unexpected end" );
      return tokens.get( pos++ );
    }

    private String word()
      throws InstantiationException
    {
      Token token = next();
      if ( token.kind() != 'w' )
        throw error( "expected a name at " + token.text() );
      return token.text();
    }

    private Path path()
      throws InstantiationException
    {
      String var = word();
      List<String> names = new ArrayList<>();
      while ( accept( "." ) )
        names.add( word() );
      return new Path( var, names );
    }

    private Node or()
      throws InstantiationException
    {
      Node node = and();
      while ( accept( "OR" ) )
        node = new Logic( "OR", node, and() );
      return node;
    }

    private Node and()
      throws InstantiationException
    {
      Node node = not();
      while ( accept( "AND" ) )
        node = new Logic( "AND", node, not() );
      return node;
    }

    private Node not()
      throws InstantiationException
    {
      if ( accept( "NOT" ) )
        return new Not( not() );
      if ( pos < tokens.size() && tokens.get( pos ).text().equals( "(" ) )
      {
        // a parenthesised condition, else a value in parentheses that a predicate starts with
        int start = pos++;
        try
        {
          Node condition = or();
          expect( ")" );
          return condition;
        }
        catch ( InstantiationException e )
        {
          pos = start;
        }
      }
      return predicate();
    }

    private Node predicate()
      throws InstantiationException
    {
      Node value = arithmetic();
      boolean not = accept( "NOT" );
      if ( accept( "BETWEEN" ) )
      {
        Node low = arithmetic();
        expect( "AND" );
        return new Between( not, value, low, arithmetic() );
      }
      if ( accept( "LIKE" ) )
      {
        Node pattern = arithmetic();
        return new Like( not, value, pattern, accept( "ESCAPE" ) ? arithmetic() : null );
      }
      if ( accept( "IN" ) )
      {
        expect( "(" );
        List<Node> items = new ArrayList<>();
        do
          items.add( arithmetic() );
        while ( accept( "," ) );
        expect( ")" );
        return new In( not, value, items );
      }
      if ( accept( "MEMBER" ) )
      {
        accept( "OF" );
        return new MemberOf( not, value, path() );
      }
      if ( not )
        throw error( "expected BETWEEN, LIKE, IN or MEMBER after NOT" );
      if ( accept( "IS" ) )
      {
        boolean isNot = accept( "NOT" );
        if ( accept( "NULL" ) )
          return new IsNull( isNot, value );
        expect( "EMPTY" );
        if ( !( value instanceof Path path ) )
          throw error( "IS EMPTY takes a collection-valued path" );
        return new IsEmpty( isNot, path );
      }
      for ( String op : new String[] { "=", "<>", "<=", ">=", "<", ">" } )
        if ( accept( op ) )
          return new Compare( op, value, arithmetic() );
      throw error( pos < tokens.size() ? "expected a comparison at " + tokens.get( pos ).text() : "expected a comparison at the end" );
    }

    private Node arithmetic()
      throws InstantiationException
    {
      Node node = term();
      while ( true )
      {
        if ( accept( "+" ) )
          node = new Arith( "+", node, term() );
        else if ( accept( "-" ) )
          node = new Arith( "-", node, term() );
        else
          return node;
      }
    }

    private Node term()
      throws InstantiationException
    {
      Node node = factor();
      while ( true )
      {
        if ( accept( "*" ) )
          node = new Arith( "*", node, factor() );
        else if ( accept( "/" ) )
          node = new Arith( "/", node, factor() );
        else
          return node;
      }
    }

    private Node factor()
      throws InstantiationException
    {
      if ( accept( "-" ) )
        return new Arith( "-", null, factor() );
      if ( accept( "+" ) )
        return factor();
      Token token = next();
      switch ( token.kind() )
      {
        case 'p':
          return new Param( Integer.parseInt( token.text() ) );
        case 's':
        case 'n':
          return new Literal( token.text() );
        case 'w':
          if ( token.text().equalsIgnoreCase( "TRUE" ) || token.text().equalsIgnoreCase( "FALSE" ) )
            return new Literal( dbInfo.getBooleanLiteral( token.text().equalsIgnoreCase( "TRUE" ) ) );
          pos--;
          return path();
        default:
          if ( !token.text().equals( "(" ) )
            throw error( "unexpected " + token.text() );
          Node node = arithmetic();
          expect( ")" );
          return node;
      }
    }
  }
}
