package com.dorbevel.server.http;

import com.dorbevel.server.http.deployment.FilterMapping;
import com.dorbevel.util.ByteString;

import javax.servlet.Filter;

/**
 * A filter-mapping of a running application, in the form the dispatchers test quickly: the URI
 * must start with start and end with end (each when set), and the servlet be the one named (when
 * set). "/*" gives start "/", "/a/*" start "/a/" (the URI "/a" also matches), "*.jsp" end ".jsp",
 * an exact path both (the URI must then equal it); a
 * servlet-name mapping only servletName. The filter's instance and config are filled in on first
 * use.
 */
public class RuntimeFilterMapping
{
  public ByteString start;
  public ByteString end;
  public ByteString servletName;
  public String filter;
  public DorbevelFilterConfig config;
  public Filter instance;
  private ByteString dir;

  public RuntimeFilterMapping( FilterMapping mapping )
  {
    filter = mapping.getFilterName();

    String pattern = mapping.getURLPattern();
    if ( pattern != null )
    {
      if ( pattern.startsWith( "*." ) )
        end = new ByteString( pattern.substring( 1 ) );
      else if ( pattern.endsWith( "/*" ) )
      {
        start = new ByteString( pattern.substring( 0, pattern.length() - 1 ) );
        dir = new ByteString( pattern.substring( 0, pattern.length() - 2 ) );
      }
      else
      {
        start = new ByteString( pattern );
        end = start;
      }
    }
    else if ( mapping.getServletName() != null )
      servletName = new ByteString( mapping.getServletName() );
  }

  /**
   * Whether the mapping applies to the URI served by the servlet of that name (null for a
   * resource that no servlet serves).
   */
  public boolean matches( ByteString uri, ByteString servlet )
  {
    return ( start == null || uri.startsWith( start ) || ( dir != null && dir.equals( uri ) ) )
      && ( end == null || ( end == start ? start.equals( uri ) : uri.endsWith( end ) ) )
      && ( servletName == null || servletName.equals( servlet ) );
  }

  public String toString()
  {
    return "filter " + filter + " on " + ( servletName != null ? "servlet " + servletName : ( start == null ? "*" : start.toString() ) + ( end == null || end == start ? "" : "*" + end ) );
  }
}
