/*
 * Reads a client jar's path from either an application.xml module element or the server's
 * client-module element, and writes it back in both forms.
 */
package com.dorbevel.server.deployment;

import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;

import org.w3c.dom.Node;

/**
 * An application client jar: &lt;module&gt;&lt;java&gt;path&lt;/java&gt;&lt;/module&gt; in
 * application.xml, &lt;client-module path="" /&gt; in the server's descriptor.
 */
public class ClientModule
  extends Module
{
  public ClientModule( String path )
  {
    super( path );
  }

  public ClientModule( Node node )
    throws InstantiationException
  {
    super( node );
    // The node's tag picks the format: a module element keeps the path in its java child, any
    // other element in a path attribute. A missing path fails either way.
    if ( node.getNodeName().equals( "module" ) )
    {
      path = XMLUtils.getSubnodeValue( node, "java" );
      if ( path == null )
        throw new InstantiationException( "No <java> tag found in <module> tag" );
    }
    else
    {
      path = XMLUtils.getNodeAttribute( node, "path" );
      if ( path == null )
        throw new InstantiationException( "Missing 'path' attribute in <client-module> tag" );
    }
  }

  public void writeXML( PrintWriter out, String indention )
  {
    writeModuleXML( out, indention, "java" );
  }

  public void writeOrionXML( PrintWriter out, String indention )
  {
    // Only the path is written; the server form carries nothing more.
    out.println( indention + "<client-module path=\"" + XMLUtils.encode( path ) + "\" />" );
  }

  public String toString()
  {
    return path;
  }
}
