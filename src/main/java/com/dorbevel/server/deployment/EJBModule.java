package com.dorbevel.server.deployment;

import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;

import org.w3c.dom.Node;

/**
 * An EJB jar of an application: &lt;module&gt;&lt;ejb&gt;path&lt;/ejb&gt;&lt;/module&gt; in
 * application.xml, &lt;ejb-module path="" remote="true|false" /&gt; in the server's descriptor. A
 * remote module's beans are served by another server; only their homes are looked up here.
 */
public class EJBModule
  extends Module
{
  private boolean remote;

  public EJBModule( String path )
  {
    super( path );
  }

  public EJBModule( Node node )
    throws InstantiationException
  {
    super( node );
    if ( node.getNodeName().equals( "module" ) )
    {
      path = XMLUtils.getSubnodeValue( node, "ejb" );
      if ( path == null )
        throw new InstantiationException( "No <ejb> tag found in <module> tag" );
    }
    else
    {
      path = XMLUtils.getNodeAttribute( node, "path" );
      if ( path == null )
        throw new InstantiationException( "Missing 'path' attribute in <ejb-module> tag" );
      remote = "true".equals( XMLUtils.getNodeAttribute( node, "remote" ) );
    }
  }

  public boolean isRemote()
  {
    return remote;
  }

  public void writeXML( PrintWriter out, String indention )
  {
    writeModuleXML( out, indention, "ejb" );
  }

  public void writeOrionXML( PrintWriter out, String indention )
  {
    out.println( indention + "<ejb-module path=\"" + XMLUtils.encode( path ) + "\"" + ( remote ? " remote=\"true\"" : "" ) + " />" );
  }

  public String toString()
  {
    return path;
  }
}
