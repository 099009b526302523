package com.dorbevel.server.ejb.deployment;

import com.dorbevel.xml.XMLUtils;

import com.sun.enterprise.deployment.QueryDescriptor;

import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Node;

/**
 * A finder of a container-managed entity given in the server's descriptor:
 * &lt;finder-method query="" partial="" lazy-loading="" prefetch-size="" cache-timeout=""&gt;
 * &lt;method/&gt;&lt;/finder-method&gt;. The query names fields as $field and arguments as $1,
 * $2...; a partial query is the part after "where" (or an "order by"), a full one a whole select.
 * Finders the container makes up (from a home's &lt;finder&gt;_query field, from a findBy&lt;Field&gt;
 * name or from EJB QL) are FinderMethods too.
 */
public class FinderMethod
{
  private static final Pattern WORD = Pattern.compile( "[A-Za-z_][A-Za-z0-9_$#]*" );
  private static final String[] NOT_ALIASES = { "where", "order", "group", "having", "inner", "left", "right", "outer", "join", "on", "union", "for" };

  private EntityBeanDescriptor bean;
  private MethodDescriptor method;
  private String query;
  private boolean partial = true;
  private boolean lazyLoading;
  private boolean lazyLoadingSpecified;
  private int prefetchSize;
  private int cacheTimeout;
  private boolean used;
  private QueryDescriptor queryDescriptor;
  private String onlyPKSQLData;
  private String allColumnsSQLData;

  public FinderMethod( EntityBeanDescriptor bean, MethodDescriptor method, String query )
  {
    this.bean = bean;
    this.method = method;
    this.query = query;
  }

  public FinderMethod( EntityBeanDescriptor bean, Node node )
    throws InstantiationException
  {
    this.bean = bean;
    query = XMLUtils.getNodeAttribute( node, "query" );
    if ( "false".equalsIgnoreCase( XMLUtils.getNodeAttribute( node, "partial" ) ) )
      partial = false;

    String value = XMLUtils.getNodeAttribute( node, "lazy-loading" );
    if ( value != null )
    {
      lazyLoadingSpecified = true;
      lazyLoading = "true".equalsIgnoreCase( value );
    }
    value = XMLUtils.getNodeAttribute( node, "prefetch-size" );
    if ( value != null )
      prefetchSize = XMLUtils.parseInt( "prefetch-size", value );
    value = XMLUtils.getNodeAttribute( node, "cache-timeout" );
    if ( value != null )
      cacheTimeout = XMLUtils.parseInt( "cache-timeout", value );

    Node methodNode = XMLUtils.getSubnode( node, "method" );
    if ( methodNode == null )
      throw new InstantiationException( "finder-method tag with missing method subtag in the deployment of " + bean.getName() );
    method = new MethodDescriptor( methodNode );
  }

  /**
   * The finder the container makes for a finder method the server's descriptor does not
   * describe: with the given query, or, when the query is empty and the bean has EJB QL for the
   * method, with none, so that the EJB QL is used.
   */
  public static FinderMethod lookupEjbqlFinderMethod( EntityBeanDescriptor bean, Method method, String query, boolean partial, boolean lazyLoading, boolean lazyLoadingSpecified )
  {
    MethodDescriptor descriptor = new MethodDescriptor( bean.getName(), method.getName() );
    Class[] parameters = method.getParameterTypes();
    String[] names = new String[parameters.length];
    for ( int i = 0; i < parameters.length; i++ )
      names[i] = com.dorbevel.util.ClassUtils.getSourceNotation( parameters[i], 0 );
    descriptor.setParameterNames( names );

    FinderMethod finder = new FinderMethod( bean, descriptor, query.length() == 0 && bean.getEJBQuery( method ) != null ? null : query );
    finder.partial = partial;
    finder.lazyLoading = lazyLoading;
    finder.lazyLoadingSpecified = lazyLoadingSpecified;
    return finder;
  }

  /**
   * True when this finder is the one for the method of the home.
   */
  public boolean implies( Method method )
  {
    return this.method.implies( bean.getName(), method, MethodDescriptor.ANY ) >= 2;
  }

  public MethodDescriptor getMethod()
  {
    return method;
  }

  /**
   * The query in the server's syntax; null when the finder uses the bean's EJB QL.
   */
  public String getOrionQuery()
  {
    return query;
  }

  public boolean isPartial()
  {
    return partial;
  }

  public void setPartial( boolean partial )
  {
    this.partial = partial;
  }

  public boolean isLazyLoading()
  {
    return lazyLoading;
  }

  /**
   * True when the descriptor chose lazy loading or not; else the container decides.
   */
  public boolean isLazyLoading_specified()
  {
    return lazyLoadingSpecified;
  }

  /**
   * Rows fetched at a time; 0 for the driver's default.
   */
  public int getPrefetchSize()
  {
    return prefetchSize;
  }

  /**
   * Seconds the results of the finder are cached outside transactions; 0 for no caching.
   */
  public int getCacheTimeout()
  {
    return cacheTimeout;
  }

  /**
   * True when a finder method of a home is compiled with this finder.
   */
  public boolean isUsed()
  {
    return used;
  }

  public void setUsed( boolean used )
  {
    this.used = used;
  }

  public QueryDescriptor getQueryDescriptor()
  {
    return queryDescriptor;
  }

  public void setQueryDescriptor( QueryDescriptor queryDescriptor )
  {
    this.queryDescriptor = queryDescriptor;
  }

  /**
   * The select that reads only the primary keys, as compiled.
   */
  public void setOnlyPKSQLData( String sql )
  {
    onlyPKSQLData = sql;
  }

  /**
   * The select that reads whole rows, as compiled.
   */
  public void setAllColumnsSQLData( String sql )
  {
    allColumnsSQLData = sql;
  }

  /**
   * The alias the query gives the table ("from EMP e" or "from EMP as e"); null when it gives
   * none.
   */
  public String getAliasFor( String table )
  {
    if ( query == null || table == null )
      return null;

    Matcher matcher = Pattern.compile( "(?i)(?<![A-Za-z0-9_.])" + Pattern.quote( table ) + "\\s+(?:as\\s+)?(" + WORD.pattern() + ")" ).matcher( query );
    while ( matcher.find() )
    {
      String alias = matcher.group( 1 );
      boolean keyword = false;
      for ( int i = 0; i < NOT_ALIASES.length; i++ )
        keyword |= NOT_ALIASES[i].equalsIgnoreCase( alias );
      if ( !keyword )
        return alias;
    }
    return null;
  }

  /**
   * Writes the &lt;finder-method&gt; of finders given in (or parsed from) the server's
   * descriptor.
   */
  public void writeOrionXML( PrintWriter out, String indention )
  {
    out.print( indention + "<finder-method" );
    if ( query != null )
      out.print( " query=\"" + XMLUtils.encode( query ) + "\"" );
    if ( !partial )
      out.print( " partial=\"false\"" );
    if ( lazyLoadingSpecified )
      out.print( " lazy-loading=\"" + lazyLoading + "\"" );
    if ( prefetchSize != 0 )
      out.print( " prefetch-size=\"" + prefetchSize + "\"" );
    if ( cacheTimeout != 0 )
      out.print( " cache-timeout=\"" + cacheTimeout + "\"" );
    out.println( ">" );
    method.writeXML( out, indention + "\t" );
    out.println( indention + "</finder-method>" );
  }

  public String toString()
  {
    return "finder " + method + ( query == null ? "" : ": " + query );
  }
}
