/*
 * Reads one query element of an entity into a method descriptor for its finder or select method,
 * the optional EJB QL text and the optional result-type-mapping, and writes it back as the same
 * element. The constructor requires a query-method. isFor then matches reflected methods of the
 * named bean against that descriptor, and getResultTypeRemotes reports the mapping.
 */
package com.dorbevel.server.ejb.deployment;

import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;

import org.w3c.dom.Node;

/**
 * A &lt;query&gt; of a CMP 2.0 entity: the EJB QL of one finder or select method, and for a
 * select method that returns entities whether their remote or local interfaces are returned.
 */
public class EJBQuery
  implements XMLizable
{
  private String description;
  private MethodDescriptor method;
  /**
   * Holds "Local", "Remote", or null when the element had no result-type-mapping.
   */
  private String resultTypeMapping;
  private String ejbQL;

  public EJBQuery( String beanName, Node node )
    throws InstantiationException
  {
    for ( Node child = node.getFirstChild(); child != null; child = child.getNextSibling() )
    {
      String tag = child.getNodeName();

      if ( XMLUtils.isCommentOrID( tag ) )
        continue;
      else if ( tag.equals( "description" ) )
        description = XMLUtils.getStringValue( child );
      else if ( tag.equals( "query-method" ) )
      {
        String name = XMLUtils.getSubnodeValue( child, "method-name" );
        if ( name == null )
          throw new InvalidEJBAssemblyException( "query-method tag with missing method-name subtag in " + beanName, "22.5" );
        // The descriptor is tied to the bean name passed in, not to any name inside the element.
        method = new MethodDescriptor( beanName, name );
        Node params = XMLUtils.getSubnode( child, "method-params" );
        java.util.List names = new java.util.ArrayList();
        // A missing method-params leaves the list empty, which gives a zero-length parameter
        // array. Only method-param children are read, so text, comments and other tags between
        // them are skipped.
        for ( Node param = params == null ? null : params.getFirstChild(); param != null; param = param.getNextSibling() )
          if ( param.getNodeName().equals( "method-param" ) )
            names.add( XMLUtils.getStringValue( param ) );
        method.setParameterNames( (String[]) names.toArray( new String[names.size()] ) );
      }
      else if ( tag.equals( "result-type-mapping" ) )
      {
        resultTypeMapping = XMLUtils.getStringValue( child );
        // The comparison is case-sensitive, so "local" is rejected.
        if ( !"Local".equals( resultTypeMapping ) && !"Remote".equals( resultTypeMapping ) )
          throw new InvalidEJBAssemblyException( "Illegal result-type-mapping value in " + beanName + ": " + resultTypeMapping + ", legal values are Local and Remote", "22.5" );
      }
      else if ( tag.equals( "ejb-ql" ) )
        ejbQL = XMLUtils.getStringValue( child );
      else
        throw new InvalidEJBAssemblyException( "Unknown query subtag: " + tag, "22.5" );
    }

    // Only the query-method is required. A query with no ejb-ql passes here, and writeXML then
    // leaves that element out.
    if ( method == null )
      throw new InvalidEJBAssemblyException( "query tag with missing query-method subtag in " + beanName, "22.5" );
  }

  /**
   * True when the query is for this method (by name and parameter types).
   */
  public boolean isFor( String beanName, Method method )
  {
    // Only a result of exactly 3 from implies counts as a match; any other value means the query
    // belongs to another method.
    return this.method.implies( beanName, method, MethodDescriptor.ANY ) == 3;
  }

  public MethodDescriptor getMethod()
  {
    return method;
  }

  /**
   * True when a select method returns the remote interfaces of the entities it selects.
   */
  public boolean getResultTypeRemotes()
  {
    // Returns false both for "Local" and for a query with no mapping.
    return "Remote".equals( resultTypeMapping );
  }

  public void writeXML( PrintWriter out, String indention )
    throws IOException
  {
    out.println( indention + "<query>" );
    if ( description != null )
      out.println( indention + "\t<description>" + XMLUtils.encode( description ) + "</description>" );
    out.println( indention + "\t<query-method>" );
    out.println( indention + "\t\t<method-name>" + XMLUtils.encode( method.getName() ) + "</method-name>" );
    // method-params is always written, and it is empty when the method has no parameters.
    out.println( indention + "\t\t<method-params>" );
    XMLUtils.writeStrings( java.util.Arrays.asList( method.getParameterNames() ), "method-param", out, indention + "\t\t\t" );
    out.println( indention + "\t\t</method-params>" );
    out.println( indention + "\t</query-method>" );
    if ( resultTypeMapping != null )
      out.println( indention + "\t<result-type-mapping>" + resultTypeMapping + "</result-type-mapping>" );
    if ( ejbQL != null )
      out.println( indention + "\t<ejb-ql>" + XMLUtils.encode( ejbQL ) + "</ejb-ql>" );
    out.println( indention + "</query>" );
  }
}
