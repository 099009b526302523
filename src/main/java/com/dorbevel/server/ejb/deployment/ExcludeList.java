/*
 * Reads an <exclude-list> element into an optional description and a list of MethodDescriptors,
 * then writes the same shape back out as XML. getMethods hands out the live list, so anything a
 * caller adds to it is included when writeXML runs.
 */
package com.dorbevel.server.ejb.deployment;

import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The &lt;exclude-list&gt; of the assembly descriptor: methods no caller may call.
 */
public class ExcludeList
  implements XMLizable
{
  private String description;
  private List methods = new ArrayList();

  public ExcludeList( EJBPackage jar, Node node )
    throws InstantiationException
  {
    NodeList children = node.getChildNodes();
    for ( int i = 0; i < children.getLength(); i++ )
    {
      Node child = children.item( i );
      String tag = child.getNodeName();

      // Comment and id nodes are skipped. Any child other than description or method aborts the
      // whole parse with section 22.5 cited.
      if ( XMLUtils.isCommentOrID( tag ) )
        continue;
      else if ( tag.equals( "description" ) )
        description = XMLUtils.getStringValue( child );
      else if ( tag.equals( "method" ) )
        methods.add( new MethodDescriptor( child ) );
      else
        throw new InvalidEJBAssemblyException( "Unknown exclude-list subtag: " + tag, "22.5" );
    }
  }

  /**
   * The excluded MethodDescriptors.
   */
  public List getMethods()
  {
    // The field itself is returned, not a copy.
    return methods;
  }

  public void writeXML( PrintWriter out, String indention )
    throws IOException
  {
    out.println( indention + "<exclude-list>" );
    if ( description != null )
      out.println( indention + "\t<description>" + XMLUtils.encode( description ) + "</description>" );
    // Methods are nested one tab deeper than the enclosing tag.
    XMLUtils.writeAll( methods, out, indention + "\t" );
    out.println( indention + "</exclude-list>" );
  }
}
